/*
 * Works out the capture time and location of each image in a sequence by matching image dates
 * against GPX track points, falling back to the EXIF GPS tags in the images. Dates come first from
 * StorageUtils parsing with the capture date pattern, then from EXIF date tags read with Sanselan.
 * When Sanselan cannot read a file, the file's UserComment is rewritten through ExifInterface and
 * the read is retried. calculateLocationForSequence sorts the images by date and gets track points
 * from filterWaypoints, which uses the GPX log or else points built from the images' EXIF. It then
 * walks images and track points with one shared forward-only cursor, emitting a
 * CapturePropertiesAndFile as each image is resolved. Bearings follow the track direction plus an
 * offset when the sequence has one, and the EXIF image direction otherwise.
 */
package com.brisaria.sdk.internal.utils

import android.annotation.SuppressLint
import android.location.Location
import androidx.exifinterface.media.ExifInterface
import com.brisaria.sdk.internal.capture.UploadCaptureProperties
import com.brisaria.sdk.internal.utils.location.LocationFactory
import com.brisaria.sdk.internal.utils.storage.StorageUtils
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.CapturePropertiesAndFile
import com.brisaria.sdk.util.ExifUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.ticofab.androidgpxparser.parser.GPXParser
import io.ticofab.androidgpxparser.parser.domain.TrackPoint
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.apache.sanselan.ImageReadException
import org.apache.sanselan.common.RationalNumber
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.tiff.TiffField
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants
import org.joda.time.DateTime
import org.xmlpull.v1.XmlPullParserException

@SuppressLint("AndroidLint", "BadMethodUse-java.util.Locale.getDefault", "BadMethodUse-java.util.UUID.randomUUID",
        "BadMethodUse-java.lang.System.currentTimeMillis", "EmptyGenericType", "ExifInterface",
        "BadMethodUse-java.io.File.getAbsolutePath", "NotAccessedPrivateField", "StringFormatUse")
/**
 * Holds no fields; instance methods build on the companion's date, metadata and bearing helpers,
 * so separate instances behave identically.
 */
class LegacyExifUtils {

    companion object {

        /**
         * Uses the canonical name of ExifUtils rather than this class, so log lines from here
         * appear under that tag.
         */
        internal val TAG: String = ExifUtils::class.java.canonicalName

        private val OUTSIDE_TOLERANCE_MILLIS = 1000L

        /**
         * Written into UserComment when Sanselan cannot read a file; saving it through
         * ExifInterface rewrites the file's EXIF data before the second read.
         */
        private const val BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE = "Brisaria android app image"

        /**
         * Returns null when neither source yields a date. Only a ParseException from the
         * StorageUtils attempt triggers the EXIF fallback; other exceptions from that call
         * propagate.
         */
        fun getDateCreatedFor(image: File?): Date? {
            try {
                val sdf = SimpleDateFormat(StorageUtils.captureDateFormatString, Locale.US)
                // The StorageUtils date is therefore read as local time on the device.
                sdf.timeZone = TimeZone.getDefault()
                return StorageUtils.getImageCreatedDate(image, sdf)

            } catch (e: ParseException) {
                MAPSdkLogger.d(TAG, String.format("parsing image name failure: %s, %s", e.message, image!!.absolutePath))
                try {
                    // An IOException here counts as having no metadata and ends in null. An
                    // ImageReadException reaches the outer catch instead.
                    val jpegImageMetadata = try {
                        getJpegImageMetadata(image)
                    } catch (e: IOException) {
                        MAPSdkLogger.d(TAG,"Can't get an image metadata")
                        null
                    }

                    if (jpegImageMetadata != null) {
                        // Tags are tried in order of preference: DateTimeOriginal, then
                        // CreateDate, then ModifyDate; the first one present wins.
                        var field: TiffField? = jpegImageMetadata.exif.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL)
                        if (field == null) {
                            field = jpegImageMetadata.exif.findField(ExifTagConstants.EXIF_TAG_CREATE_DATE)
                        }
                        if (field == null) {
                            field = jpegImageMetadata.exif.findField(ExifTagConstants.EXIF_TAG_MODIFY_DATE)
                        }
                        if (field != null) {
                            val exifTime = field!!.value.toString()
                            // No time zone is set, so the EXIF text is also read in the default
                            // zone, consistent with the first attempt.
                            val sdfExif = SimpleDateFormat(exifDateFormat, Locale.US)
                            return sdfExif.parse(exifTime)
                        }
                    }
                } catch (e2: ParseException) {
                    // Parse and read failures are only logged; the method then falls through to
                    // return null.
                    MAPSdkLogger.e(TAG, "parsing image failure: " + image!!.absolutePath, e2)

                } catch (e2: ImageReadException) {
                    MAPSdkLogger.e(TAG, "parsing image failure: " + image!!.absolutePath, e2)

                }
            }
            return null
        }

        /**
         * The "No JPEG metadata" throw sits inside the try, so non-JPEG metadata goes to the same
         * UserComment fallback as a read error. Errors from the fallback's own read are passed on
         * to the caller.
         */
        @Throws(IOException::class, ImageReadException::class)
        private fun getJpegImageMetadata(imageFile: File?): JpegImageMetadata {
            try {
                return org.apache.sanselan.Sanselan.getMetadata(imageFile) as? JpegImageMetadata
                        ?: throw ImageReadException("No JPEG metadata")
            } catch (e1: IOException) {
                MAPSdkLogger.d(TAG, "Could not get the image metadata within wrapper")
                return getJpegImageMetadataCommentTAGFallback(imageFile, ExifInterface(imageFile!!.absolutePath))

            } catch (e1: ImageReadException) {
                MAPSdkLogger.d(TAG, "Could not get the image metadata within wrapper")
                return getJpegImageMetadataCommentTAGFallback(imageFile, ExifInterface(imageFile!!.absolutePath))

            }
        }

        @Throws(IOException::class, ImageReadException::class)
        fun getJpegImageMetadataCommentTAGFallback(imageFile: File?, exifInterface: ExifInterface): JpegImageMetadata {
            fallbackUpdateEXIFUserCommentTAG(imageFile, exifInterface)
            return org.apache.sanselan.Sanselan.getMetadata(imageFile) as? JpegImageMetadata
                    ?: throw ImageReadException("No JPEG metadata")
        }

        /**
         * A failed save is only logged, and the caller's retry then reads the unchanged file.
         */
        private fun fallbackUpdateEXIFUserCommentTAG(image: File?, exif: ExifInterface) {
            try {
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE)
                exif.saveAttributes()
            } catch (e1: IOException) {
                MAPSdkLogger.d(TAG, String.format("Could not update UserComment TAG for image %s", image!!.absolutePath))
            }
        }

        /**
         * EXIF date text uses colons between date parts, unlike the usual dash form.
         */
        private val exifDateFormat = "yyyy:MM:dd HH:mm:ss"

        /**
         * Takes up to three comma-separated rationals as degrees, minutes and seconds, and sums d
         * + m/60 + s/3600. For example, "10/1,30/1,0/1" gives 10 + 30/60 = 10.5. Each part must
         * contain a slash. A zero denominator yields an infinite or NaN result, following double
         * division.
         */
        private fun convertToDegree(stringDMS: String): Float {
            var degrees = 0.0
            var minutes = 0.0
            var seconds = 0.0
            val dms = stringDMS.split(",".toRegex(), 3).toTypedArray()

            if (dms.isNotEmpty()) {
                var stringD = dms[0].split("/".toRegex(), 2).toTypedArray()
                degrees = stringD[0].toDouble() / stringD[1].toDouble()
            }

            if (dms.size > 1) {
                var stringM = dms[1].split("/".toRegex(), 2).toTypedArray()
                minutes = stringM[0].toDouble() / stringM[1].toDouble()
            }

            if (dms.size > 2) {
                var stringS = dms[2].split("/".toRegex(), 2).toTypedArray()
                seconds = stringS[0].toDouble() / stringS[1].toDouble()
            }
            val floatD = (degrees + minutes / 60 + seconds / 3600).toFloat()
            return floatD
        }

        /**
         * bearingTo gives −180..180. Adding the offset plus 360 and taking the remainder maps the
         * result into 0..360 for offsets of −180 or more. For example, bearingTo −90 with offset 0
         * gives 270, and bearingTo 170 with offset 30 gives 560 % 360 = 200.
         */
        internal fun bearing(loc: Location, nextLocation: Location, trackOffset: Int?): Float {
            var offset = trackOffset ?: 0
            return (loc.bearingTo(nextLocation) + offset + 360) % 360
        }

        /**
         * Snaps the image to the matched track point. With an offset, the bearing points toward
         * the next point, or comes from the previous point when the match is the last. A one-point
         * list keeps the bearing at 0. The position is found with indexOf, so the first equal
         * element in the list is the one used.
         */
        internal fun getLocationFromWaypoint(trackOffset: Int?, wayPoints: List<TrackPoint>, matchedDate: TrackPoint, uploadCaptureProperties: UploadCaptureProperties) {
            val location = LocationFactory.newLocation("gpx1")
            location.latitude = matchedDate.latitude
            location.longitude = matchedDate.longitude
            location.altitude = matchedDate.elevation
            location.bearing = 0f

            if (trackOffset != null) {
                if (wayPoints.indexOf(matchedDate) < wayPoints.size - 1) {
                    val nextTrackPoint = wayPoints[wayPoints.indexOf(matchedDate) + 1]
                    val nextLocation = LocationFactory.newLocation("brisaria1")
                    nextLocation.latitude = nextTrackPoint.latitude
                    nextLocation.longitude = nextTrackPoint.longitude
                    location.bearing = bearing(location, nextLocation, trackOffset)

                } else {
                    if (wayPoints.indexOf(matchedDate) > 0) {
                        val previousTrackPoint = wayPoints[wayPoints.indexOf(matchedDate) - 1]
                        val previousLocation = LocationFactory.newLocation("brisaria2")
                        previousLocation.latitude = previousTrackPoint.latitude
                        previousLocation.longitude = previousTrackPoint.longitude
                        location.bearing = bearing(previousLocation, location, trackOffset)
                    }
                }
            }

            // Azimuth and trueHeading copy the location's bearing, so all three agree unless
            // readBearingFromExifIfNeeded later changes the location alone.
            uploadCaptureProperties.location = location
            uploadCaptureProperties.azimuth =  location.bearing
            uploadCaptureProperties.trueHeading =  location.bearing

        }
    }


    /**
     * Used when no track points can be found. Every image is emitted without a location, and
     * timeOfCapture is filled only where a date could be read.
     */
    private fun emitNullLocationsForSequence(emitter: ObservableEmitter<CapturePropertiesAndFile>, images: Array<File>) {
        for (image in images) {
            val uploadCaptureProperties = UploadCaptureProperties()
            val date = getDateCreatedFor(image)
            if (date == null) {
                MAPSdkLogger.d(TAG, String.format("Image %s has null date", image.name))
                emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))

            } else {
                uploadCaptureProperties.timeOfCapture = date.time
                MAPSdkLogger.d(TAG, String.format("Returning null location for image %s", image.name))
                uploadCaptureProperties.location = null
                emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))

            }
        }
    }

    /**
     * Builds a Location from the EXIF GPS latitude and longitude read by Sanselan. Returns null
     * when metadata, the EXIF directory or the GPS directory is absent, or when reading throws.
     * Because it goes through getJpegImageMetadata, it may rewrite the file's UserComment.
     */
    fun getLocationFor(image: File?): Location? {
        var location: Location? = null
        try {
            var jpegImageMetadata: JpegImageMetadata? = null
            try {
                jpegImageMetadata = getJpegImageMetadata(image)
            } catch (e2: IOException) {
                MAPSdkLogger.d(TAG, "Can't get image metadata")
            }

            if (jpegImageMetadata != null && image != null) {
                val exif = jpegImageMetadata!!.exif
                if (exif == null) {
                    MAPSdkLogger.d(TAG, String.format("exif is null for %s", image!!.absolutePath))
                    return location
                }
                val gpsDirectories = exif.gps
                if (gpsDirectories == null) {
                    MAPSdkLogger.d(TAG, String.format("gps is null for %s", image!!.absolutePath))
                    return location
                }
                val directionField = exif.findField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION)
                val latitude = gpsDirectories!!.latitudeAsDegreesNorth
                val longitude = gpsDirectories!!.longitudeAsDegreesEast

                location = LocationFactory.newLocation("EXIF")
                location!!.latitude = latitude
                location!!.longitude = longitude

                if (directionField != null && location != null) {

                    var directionFieldValue = directionField.value
                    // The direction tag may hold an array of rationals; only the first element is
                    // used.
                    if (directionFieldValue is Array<Any>) {
                        val fields = directionFieldValue as Array<Any>
                        if (fields.isNotEmpty()) {
                            directionFieldValue = fields.get(0)
                        }
                    }

                    val rational = directionFieldValue as? RationalNumber
                    if (rational != null) {
                        // Passed as a single "numerator/divisor" part, so convertToDegree yields
                        // only the degrees term. For example, 4500 and 100 give 45.0.
                        val number = String.format("%s/%s", rational.numerator, rational.divisor)
                        location!!.bearing = convertToDegree(number)
                    }
                }
            }
        } catch (ie: ImageReadException) {
            MAPSdkLogger.e(TAG, "exif parsing failed on $image", ie)
        }

        return location
    }

    /**
     * The work runs on each subscription inside Observable.create. Images without a date sort as
     * epoch zero, so they come first.
     */
    fun calculateLocationForSequence(sequence: MAPSequence): Observable<CapturePropertiesAndFile> {

        return Observable.create { emitter ->

            val imagesWithSortedDates = sequence.images.sortedWith(Comparator { file1, file2 ->
                val date1 = getDateCreatedFor(file1) ?: Date(0)
                val date2 = getDateCreatedFor(file2) ?: Date(0)
                date1.compareTo(date2)
            }).toTypedArray()

            var emitted = 0
            // A bearing offset of −1 means none. A null trackOffset makes every bearing come from
            // EXIF instead of the track direction.
            val trackOffset = if (sequence.getBearingOffset() == -1f) null else sequence!!.getBearingOffset().roundToInt()
            // track points from the GPX log, or from the EXIF locations if the log has none
            val wayPoints = filterWaypoints(GPXParser(), sequence, emitter)
            // A null list means filterWaypoints has already emitted every image and completed the
            // emitter.
            if (wayPoints == null) {
                return@create
            }

            // iterate images, set location
            var matchedDate = wayPoints!![0]
            // index and matchedDate persist across images. Because images are in time order, the
            // cursor only moves forward. The list is non-empty here, since filterWaypoints returns
            // either a non-empty list or null.
            var index = 0
            val appVersion = sequence!!.getGpxLogger().getVersion()
            val appName = sequence!!.getGpxLogger().getAppName()
            for (image in imagesWithSortedDates) {
                // A disposal check runs once per image. onComplete is still called before
                // stopping.
                if (emitter.isDisposed) {
                    emitter.onComplete()
                    return@create
                }
                val uploadCaptureProperties = UploadCaptureProperties()
                uploadCaptureProperties.appName = appName
                uploadCaptureProperties.appVersion = appVersion

                val date = getDateCreatedFor(image)
                if (date == null) {
                    MAPSdkLogger.d(TAG, String.format("Image %s has null date", image.name))
                    // An undated image is emitted carrying only the app name and version.
                    emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))

                    continue
                } else {
                    var currTime = date
                    var waypointTime: DateTime

                    val imageTime = DateTime(currTime.getTime())
                    uploadCaptureProperties.timeOfCapture = imageTime.getMillis()

                    MAPSdkLogger.d(TAG, String.format("image %s of %s, %s, time %s", emitted, imagesWithSortedDates.size, image.name, imageTime))
                    // emitted counts dated images and is only used in the log line.
                    ++emitted

                    // iterate waypoints
                    while (index < wayPoints.size) {
                        waypointTime = matchedDate.time
                        // An image more than 1000 ms before the current point takes its EXIF
                        // location. For example, with a point at 10 000 ms and an image at 8 500,
                        // 9 500 is still before 10 000. Since the cursor never moves back, this
                        // catches images taken before the track starts.
                        if (imageTime.plus(1000L).isBefore(waypointTime)) {
                            MAPSdkLogger.d(TAG, String.format("Image %s time %s is before the trackpoint time %s, trying location from EXIF", image.name, imageTime, waypointTime))
                            val location2 = getLocationFor(image)
                            uploadCaptureProperties.location = location2
                            emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                            break
                        }
                        // With a single track point, only an exact time match proceeds. An image
                        // up to 1000 ms before that point is emitted with no location.
                        if (wayPoints.size == 1 && !imageTime.isEqual(waypointTime)) {
                            MAPSdkLogger.d(TAG, String.format("Image %s time %s is not matching the only trackpoint %s ", image.name, imageTime, waypointTime))
                            emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                            break
                        }
                        // After the check above, this covers an image at or up to 1000 ms before
                        // the current point, which is snapped to that point.
                        if (imageTime.isEqual(waypointTime) || imageTime.isBefore(waypointTime)) {
                            MAPSdkLogger.d(TAG, String.format("Image %s time %s is matching trackpoint %s ", image.name, imageTime, waypointTime))
                            getLocationFromWaypoint(trackOffset, wayPoints, matchedDate, uploadCaptureProperties)
                            readBearingFromExifIfNeeded(trackOffset, image, uploadCaptureProperties)

                            emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                            break
                        } else {
                            // Advances while the next point is not after the image, leaving the
                            // cursor on the last point at or before it. For example, with points
                            // at 0, 5000 and 10000 and an image at 7000, the index ends at 1.
                            while (imageTime.isAfter(waypointTime) && index + 1 < wayPoints.size && (imageTime.isAfter(wayPoints!![index + 1].time) || imageTime.isEqual(wayPoints!![index + 1].time))) {
                                matchedDate = wayPoints!![++index]
                                waypointTime = matchedDate.time
                            }

                            // The cursor is on the final point, so the EXIF location is used. This
                            // includes an image whose time equals that final point.
                            if (imageTime.plus(1000L).isAfter(waypointTime) && index + 1 >= wayPoints.size) {
                                MAPSdkLogger.d(TAG, String.format("Image %s time %s is after current trackpoint %s and no more trackpoints available.", image.name, imageTime, waypointTime))
                                uploadCaptureProperties.location = getLocationFor(image)
                                readBearingFromExifIfNeeded(trackOffset, image, uploadCaptureProperties)

                                emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                                break
                            }

                            if (!imageTime.minus(1000L).isBefore(waypointTime) || index + 1 < wayPoints.size) {
                                val tp2 = wayPoints!![index + 1]
                                // Interpolates linearly in time between the cursor point and the
                                // next one. For example, with points at 5000 ms (lat 10) and 10000
                                // ms (lat 20) and an image at 7000, the fraction is 0.4 and the
                                // latitude 14.
                                if (waypointTime.isBefore(imageTime) && (wayPoints.size >= index + 1 && tp2.time.isAfter(imageTime))) {
                                    val location2 = LocationFactory.newLocation("gpx2")
                                    // fraction of the way from this track point to the next one
                                    val timeDiff = (imageTime.millis - waypointTime.millis).toDouble() / (tp2.time.millis - waypointTime.millis).toDouble()
                                    location2.latitude = matchedDate.latitude + (tp2.latitude - matchedDate.latitude) * timeDiff
                                    location2.longitude = matchedDate.longitude + (tp2.longitude - matchedDate.longitude) * timeDiff
                                    location2.altitude = matchedDate.elevation + (tp2.elevation - matchedDate.elevation) * timeDiff
                                    // Without an offset, the new Location keeps its default
                                    // bearing until readBearingFromExifIfNeeded replaces it.
                                    if (trackOffset != null) {
                                        val loc2 = LocationFactory.newLocation("gpx")
                                        loc2.latitude = tp2.latitude
                                        loc2.longitude = tp2.longitude
                                        location2.bearing = bearing(location2, loc2, trackOffset)
                                    }

                                    uploadCaptureProperties.location = location2
                                    uploadCaptureProperties.azimuth = location2.bearing
                                    uploadCaptureProperties.trueHeading = location2.bearing
                                    readBearingFromExifIfNeeded(trackOffset, image, uploadCaptureProperties)

                                    emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                                    break
                                }
                                // Reached when the cursor landed on a point whose time equals the
                                // image's. The next pass of the loop matches it at the equality
                                // check.
                                continue
                            }

                            getLocationFromWaypoint(trackOffset, wayPoints, matchedDate, uploadCaptureProperties)
                            readBearingFromExifIfNeeded(trackOffset, image, uploadCaptureProperties)

                            emitter.onNext(CapturePropertiesAndFile(uploadCaptureProperties, image))
                            break
                        }
                    }
                    continue
                }
            }
            // Completes only after every sorted image has been handled without disposal.
            emitter.onComplete()

        }
    }
    /**
     * Reads only the first segment of the first track in the GPX log. Missing or unreadable logs
     * leave an empty list, which triggers the EXIF fallback. Fallback points use elevation 0 and
     * keep sequence.images order, without re-sorting by time. When no points can be built, every
     * image is emitted without a location, the emitter is completed and null is returned, so the
     * caller must stop.
     */
    internal fun filterWaypoints(parser: GPXParser, sequence: MAPSequence, emitter: ObservableEmitter<CapturePropertiesAndFile>): List<TrackPoint>? {
        var wayPoints: List<TrackPoint>? = null
        val gpxFile = sequence.gpxLogger.getTrackFile()
        if (gpxFile != null) {
            try {
                // use closes the input stream whether or not parsing throws.
                val parsedGpx = FileInputStream(gpxFile).use { parser.parse(it) }
                wayPoints = parsedGpx.tracks.firstOrNull()?.trackSegments?.firstOrNull()?.trackPoints
            } catch (e: FileNotFoundException) {
                logGpxLoggerReadException(e, gpxFile)
            } catch (e: IOException) {
                logGpxLoggerReadException(e, gpxFile)
            } catch (e: XmlPullParserException) {
                logGpxLoggerReadException(e, gpxFile)
            }
        }
        if (wayPoints == null)
            wayPoints = arrayListOf<TrackPoint>()

        // no GPX track points: build them from the images' EXIF locations
        if (wayPoints.isEmpty()) {

            val tpList = arrayListOf<TrackPoint>()
            for (image in sequence.images) {
                val location = getLocationFor(image)
                val imageDate = getDateCreatedFor(image)
                if (location != null && imageDate != null) {
                    val trackPoint = TrackPoint.Builder()
                            .setLatitude(location.getLatitude())
                            .setLongitude(location.getLongitude())
                            .setElevation(0.0)
                            .setTime(DateTime(imageDate))
                            .build() as TrackPoint
                    tpList.add(trackPoint)
                }
            }

            if (tpList.isEmpty()) {
                emitNullLocationsForSequence(emitter, sequence.images.toTypedArray())
                emitter.onComplete()
                return null
            }

            // Because the first point is always kept, a non-empty tpList stays non-empty here.
            wayPoints = removeDuplicates(tpList)

            if (wayPoints.isEmpty()) {
                MAPSdkLogger.d(TAG, "no trackpoints")
                emitter.onComplete()
                return null
            }
        }
        return wayPoints
    }

    /**
     * Drops points whose latitude, longitude and elevation all equal the last kept one; times are
     * not compared. An element that indexOf places at the list's final position is kept even when
     * repeated, so the end of a stationary stretch survives.
     */
    private fun removeDuplicates(list: List<TrackPoint>): List<TrackPoint> {
        val filteredList = arrayListOf<TrackPoint>()
        for (tp in list) {
            if (filteredList.isEmpty()) {
                filteredList.add(tp)
            } else {
                val last = filteredList[filteredList.size - 1]
                if (last.latitude != tp.latitude ||
                        last.longitude != tp.longitude ||
                        last.elevation != tp.elevation ||
                        list.indexOf(tp) == list.size - 1) {
                    filteredList.add(tp)
                }
            }
        }
        return filteredList
    }

    /**
     * Logs the exception, then dumps every line of the GPX file at debug level for diagnosis. A
     * failure while reading the dump is only logged.
     */
    private fun logGpxLoggerReadException(e: Exception, gpxFile: File) {
        MAPSdkLogger.e(TAG, String.format("GPX parsing error"), e)
        try {
            BufferedReader(FileReader(gpxFile)).use { br ->
                var line: String? = null
                // The lambda assigns and returns each line, so the loop stops when readLine
                // returns null at end of file.
                while ({ line = br.readLine(); line }() != null) {
                    MAPSdkLogger.d(TAG, line ?: "GPX file line is Empty")
                }
            }
        } catch (e2: IOException) {
            MAPSdkLogger.e(TAG, String.format("error"), e2)
        }
    }

    /**
     * Acts only when there is no track offset. It overwrites the bearing of the Location already
     * stored with the EXIF image direction, or 0 when the image has no EXIF location. Azimuth and
     * trueHeading set earlier keep their previous values. Nothing happens when no location was
     * stored.
     */
    internal fun readBearingFromExifIfNeeded(trackOffset: Int?, image: File?, uploadCaptureProperties: UploadCaptureProperties) {
        if (trackOffset == null) {
            var bearing = 0f
            val location3: Location?
            val loc3 = getLocationFor(image)
            if (loc3 != null) {
                bearing = loc3.bearing
            }
            location3 = uploadCaptureProperties.location
            if (location3 != null) {
                location3.bearing = bearing
            }
        }
    }
}
