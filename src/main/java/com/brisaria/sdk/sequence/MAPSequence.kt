/*
 * Represents a capture stored as a directory of image files with a status JSON file beside them,
 * and implements MLYCapture for older callers. Each public constructor reads capture metadata from
 * a GPX wrapper built for the directory. It loads the persisted status through readStatus and
 * derives size and preview from the name-sorted image list. State that must last beyond the object
 * (count, retries, upload stage, data streams) lives in MAPSequenceStatus, which persistStatus
 * stamps with the current time and writes as JSON. copy builds and persists a fresh status, and
 * deleteImage persists after each successful delete.
 */
package com.brisaria.sdk.sequence

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.brisaria.sdk.Constants
import com.brisaria.sdk.gpx.GpxWrapperImpl
import com.brisaria.sdk.internal.filemanager.FileUtils
import com.brisaria.sdk.logger.MAPSdkLogger
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Date
import java.util.TimeZone

/**
 * MAPImage is an alias for File, so the two types are interchangeable.
 */
typealias MAPImage = File

@SuppressLint("AndroidLint", "BadMethodUse-java.io.File.getAbsolutePath", "BadMethodUse-android.graphics.BitmapFactory.decodeFile")
@Deprecated("Use MLYCaptureImpl instead this is only for backward compatibility")
class MAPSequence : MLYCapture {
  /**
   * Both public constructors fill this sorted by file name, so the first entry gives the preview
   * path.
   */
  val images: MutableList<File> = mutableListOf()
  override val privateFolderPath: String
  override val date: Date
  override val id: String
  override val appName: String
  override val appVersion: String
  override val vrsFilePath: String
  /**
   * Backs lastModified, uploadState and retriesCounter, which read through it on each access
   * instead of holding their own copies.
   */
  private var status: MAPSequenceStatus
  /**
   * The setter is private, so this changes only during construction, in newImageCaptured and in
   * deleteImage.
   */
  override var imageCount: Int
    private set
  override val distance: Float
  override val sizeInBytes: Long
  override val previewImagePath: String?
  override val timeZone: String?

  /**
   * Creates a sequence from the given directory and image files.
   *
   * @param sequenceDir the sequence root directory
   * @param imageFiles the list of all images for this sequence
   */
  @WorkerThread
  constructor(sequenceDir: File, imageFiles: List<File>) {
    MAPSdkLogger.d("Sequence folder", sequenceDir.absolutePath)
    privateFolderPath = sequenceDir.path
    val wrapper = GpxWrapperImpl.Companion.Factory.createWrapper(sequenceDir)

    // Sorting by name puts img_001.jpg before img_002.jpg, which fixes the list order and the
    // preview image.
    images.addAll(imageFiles.sortedBy { it.name })
    date = Date(wrapper.getTimestamp())
    id = wrapper.getCaptureKey()
    appName = wrapper.getAppName()
    appVersion = wrapper.getAppVersion()
    // directory is derived from privateFolderPath, which is set just above; for a folder
    // /data/seq1 this yields /data/seq1/seq1.vrs.
    vrsFilePath = privateFolderPath + "/" + directory.name + ".vrs"
    status = readStatus(sequenceDir)
    // With any recorded stage other than NONE, the stored count wins over the files present; a
    // stored 10 with 3 files on disk yields 10, while stage NONE with 3 files yields 3.
    imageCount = if (status.uploadStage != MLYCaptureState.NONE) status.originalImagesAmount else images.size
    // This writes the chosen count into the in-memory status only; nothing is persisted here.
    status.originalImagesAmount = imageCount
    distance = 0F
    // Sums the file lengths; File.length returns 0 for a missing file, so absent images add
    // nothing.
    sizeInBytes = images.fold(0L) { acc, file -> acc + file.length() }
    previewImagePath = images.firstOrNull()?.path
    timeZone = TimeZone.getDefault().id
  }

  /**
   * Creates a sequence from the images found in the given directory.
   *
   * @param sequenceDir the sequence root directory
   */
  @WorkerThread
  constructor(sequenceDir: File) {
    MAPSdkLogger.d("Sequence folder", sequenceDir.absolutePath)
    privateFolderPath = sequenceDir.path
    val wrapper = GpxWrapperImpl.Companion.Factory.createWrapper(sequenceDir)
    // listFiles returns null when the directory can't be listed, which falls back to an empty
    // array and so to a count of zero when no stage is recorded.
    images.addAll(
        sequenceDir.listFiles(Constants.FILTER_IMAGES)?.sortedArrayWith { o1, o2 ->
          o1.name.compareTo(o2.name)
        } ?: emptyArray())
    date = Date(wrapper.getTimestamp())
    id = wrapper.getCaptureKey()
    appName = wrapper.getAppName()
    appVersion = wrapper.getAppVersion()
    vrsFilePath = privateFolderPath + "/" + directory.name + ".vrs"
    status = readStatus(sequenceDir)
    imageCount = if (status.uploadStage != MLYCaptureState.NONE) status.originalImagesAmount else images.size
    status.originalImagesAmount = imageCount
    distance = 0F
    sizeInBytes = images.fold(0L) { acc, file -> acc + file.length() }
    previewImagePath = images.firstOrNull()?.path
    timeZone = TimeZone.getDefault().id
  }

  /**
   * Used by copy; it takes every value as given, without reading GPX data or the disk.
   */
  private constructor(
      images: List<File>,
      sequenceDate: Date,
      path: String,
      sequenceKey: String,
      imageCount: Int,
      vrsFilePath: String,
      appName: String,
      appVersion: String,
      status: MAPSequenceStatus,
      previewImagePath: String?,
      sizeInBytes: Long,
      distance: Float,
      timeZone: String?
  ) {
    this.id = sequenceKey
    this.imageCount = imageCount
    this.vrsFilePath = vrsFilePath
    this.appName = appName
    this.appVersion = appVersion
    this.privateFolderPath = path
    this.date = sequenceDate
    this.status = status
    // images starts empty from its declaration, so after this only the passed files remain.
    this.images.clear()
    this.images.addAll(images)
    this.previewImagePath = previewImagePath
    this.sizeInBytes = sizeInBytes
    this.distance = distance
    this.timeZone = timeZone
  }

  /**
   * Recomputed from privateFolderPath on each read, so this is the last segment of that path.
   */
  override val name: String
    get() = this.directory.name

  override val lastModified: Long
    get() = status.lastModified

  override val uploadState: MLYCaptureState
    get() = status.uploadStage

  override val retriesCounter: Int
    get() = status.retriesCounter

  override fun copy(
      id: String,
      name: String,
      date: Date,
      privateFolderPath: String,
      imageCount: Int,
      vrsFilePath: String,
      appName: String,
      appVersion: String,
      lastModified: Long,
      uploadStage: MLYCaptureState,
      retriesCounter: Int,
      previewImagePath: String?,
      sizeInBytes: Long,
      distance: Float,
      timeZone: String?
  ): MLYCapture {
    // Builds a new status instead of changing this one, so the source object keeps its own; only
    // dataStreams carries over, and persistStatus then sets lastModified to the write time.
    val status = MAPSequenceStatus()
    status.originalImagesAmount = imageCount
    status.retriesCounter = retriesCounter
    status.dataStreams = this.status.dataStreams
    status.updateUploadStage(uploadStage)
    val sequence =
        MAPSequence(
            images,
            date,
            privateFolderPath,
            id,
            imageCount,
            vrsFilePath,
            appName,
            appVersion,
            status,
            previewImagePath,
            sizeInBytes,
            distance,
            timeZone)
    // The status goes into the directory at the privateFolderPath passed to copy; if that
    // directory doesn't exist, nothing is written and the false result is not checked.
    sequence.persistStatus()
    return sequence
  }

  internal fun newImageCaptured() {
    // Raises only the in-memory count; the status and its persisted originalImagesAmount stay the
    // same.
    this.imageCount += 1
  }

  internal fun deleteImage(imageToDelete: File): Boolean {
    // The index is looked up before deleting because removal is by position; File equality
    // compares paths.
    val imageIndex = images.indexOf(imageToDelete)
    val res = imageToDelete.delete()
    // The list, both counts and the status file change only when the file was really deleted,
    // which the returned boolean reports.
    if (res) {
      images.removeAt(imageIndex)
      this.imageCount--
      status.originalImagesAmount--
      persistStatus(this, status)
    }
    return res
  }

  val directory: File
    get() = File(this.privateFolderPath)

  override fun hashCode(): Int {
    // Hashes the capture key alone, matching equals.
    return id.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    // Sequences with the same id are equal whatever their folder, images or status.
    return (other as? MAPSequence)?.id ?: "-1" == this.id
  }

  companion object {
    private const val TAG = "MAPSequence"
    /**
     * One instance is shared by all sequences for reading status files.
     */
    private val fileUtils: FileUtils =
        FileUtils()
    private val gson = Gson()
    const val UNDEFINED_BEARING_OFFSET: Float = -1f

    /**
     * Returns the status file of the sequence directory.
     *
     * @param sequenceDir the sequence directory
     * @return the status file if exists, null otherwise
     */
    fun getStatusFile(sequenceDir: File): File? {
      // Takes the first file that passes the status filter; listFiles gives no fixed order, so
      // with several matches the choice isn't set.
      return sequenceDir.listFiles(Constants.FILTER_STATUS_FILE)?.firstOrNull()
    }

    /** Persists the current status of the sequence. */
    fun MAPSequence.persistStatus(): Boolean {
      // An extension, so callers can persist a sequence's private status through the sequence
      // itself.
      return persistStatus(this, status)
    }

    /** Persists the given status for the sequence. */
    private fun persistStatus(sequence: MAPSequence, status: MAPSequenceStatus): Boolean {
      val sequenceDir = File(sequence.privateFolderPath)
      // A missing directory gives a false result instead of being created.
      if (!sequenceDir.exists()) {
        MAPSdkLogger.v(TAG, "Sequence doesn't exist " + sequenceDir.name)
        return false
      }
      var statusFile: File? = getStatusFile(sequenceDir)
      try {
        if (statusFile == null || !statusFile.exists()) {
          // Creates status.json when no file passing the filter exists.
          statusFile = File(sequenceDir.toString() + "/status.json")
          statusFile.createNewFile()
        }

        // Persist the current time
        status.lastModified = System.currentTimeMillis()
        // Persist the new status
        val statusJson = gson.toJson(status, MAPSequenceStatus::class.java)
        // FileWriter truncates the file, so the JSON replaces any earlier content; use closes the
        // writer even when writing throws.
        BufferedWriter(FileWriter(statusFile)).use { output ->
          output.write(statusJson)
        }
      } catch (e: IOException) {
        // Only IOException gives false; other exceptions propagate to the caller.
        MAPSdkLogger.e(TAG, "could not persist status " + sequenceDir.name, e)
        return false
      }
      MAPSdkLogger.d(TAG, "persisted status for " + sequenceDir.name)
      return true
    }

    /**
     * Read sequence status from status.json file if it exists.
     *
     * @param sequenceDir The sequence directory.
     * @return The sequence status.
     */
    fun readStatus(sequenceDir: File): MAPSequenceStatus {
      MAPSdkLogger.v(TAG, "reading status for " + sequenceDir.name)
      val statusFile = MAPSequence.getStatusFile(sequenceDir)
      // Read sequence status,
      if (statusFile != null && statusFile.exists()) {
        try {
          var statusContent: String? = fileUtils.readStringFromFile(statusFile)
          // Blank content is treated like a null read.
          if (statusContent != null && statusContent.isBlank()) {
            statusContent = null
          }
          // blank content falls back to an empty status, which means the upload has not started
          val status = statusContent ?: "{}"
          MAPSdkLogger.v(TAG, "sequence status $status")
          try {
            // MAPSequenceStatus has a no-argument constructor, so any field missing from the JSON
            // keeps its default; "{}" gives stage NONE and zero counts.
            return gson.fromJson(status, MAPSequenceStatus::class.java)
          } catch (syntaxException: JsonSyntaxException) {
            MAPSdkLogger.e(TAG, "couldn't read status, $status", syntaxException)
            // this handles corrupted json
          } catch (npe: NullPointerException) {
            MAPSdkLogger.e(TAG, "couldn't read null status, $status", npe)
          }
        } catch (e: IOException) {
          MAPSdkLogger.e(TAG, "couldn't read file", e)
        }
      }

      // Return an empty status if status could not be read,
      // null or json isn't processable
      return MAPSequenceStatus()
    }
  }
}
