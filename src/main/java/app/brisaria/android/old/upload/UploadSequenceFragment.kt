/*
 * Shows one captured sequence before upload: a grid of its images, a map with its GPS track and
 * photo positions, and an upload button. The activity-scoped SequencesViewModel supplies the
 * selected sequence to the grid, the map and getSequences. Its activeOrganization flow and
 * upload-requested flag let an upload resume after the user comes back from choosing an
 * organization. tryUpload either redirects the user or hands the sequence list to the upload view
 * model, whose status then drives uploadSequences. The MapView is forwarded the fragment lifecycle
 * by hand, and its drawing comes from two background jobs: an AsyncTask that turns the GPX track
 * into polylines, and an Rx stream of per-image locations that places symbols and then zooms.
 */
package app.brisaria.android.old.upload

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.android.view.setVisible
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.old.activity.TabbedMainActivity
import app.brisaria.android.old.upload.UploadViewModel.Companion.UploadRequestStatus
import app.brisaria.android.presentation.BaseScreen
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils

import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.brisaria.app.R
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.CapturePropertiesAndFile
import com.brisaria.sdk.util.ExifUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.ticofab.androidgpxparser.parser.GPXParser

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.xmlpull.v1.XmlPullParserException

class UploadSequenceFragment : UploadBaseFragment() {
    /**
     * Tag for the error logs written by DrawGpxLine; the companion TAG is used for the debug log
     * in tryUpload.
     */
    private val logTag: String = UploadSequenceFragment::class.java.name
    /**
     * Scoped to the activity, so the selected sequence, the active organization and the upload
     * flag outlive navigation to the organization screen and back.
     */
    private val sequencesViewModel: SequencesViewModel by activityViewModels()
    private lateinit var mapView: MapView
    private lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Set only by the selectedSequence observer; getSequences reads it, so calling that before the
     * first emission throws UninitializedPropertyAccessException.
     */
    private lateinit var sequence: MAPSequence
    private lateinit var progressBar: ProgressBar
    /**
     * Kept so onDestroyView can stop the photo-location stream started in showPhotoLocations.
     */
    private var locationsDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.upload_sequence_fragment, container, false)
        mapView = rootView.findViewById(R.id.sequenceMapView)
        progressBar = rootView.findViewById(R.id.uploadSequenceProgressBar)
        // Each press flips the map between VISIBLE and GONE.
        val mapInteractionListener =  SequencesViewModel.MapInteractionListener {
                mapView.visibility =
                if (mapView.visibility == View.VISIBLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
        val uploadFab: View = rootView.findViewById(R.id.uploadFab)
        uploadFab.setOnClickListener {
            // The flag is raised before tryUpload. If tryUpload only opens organization selection,
            // the raised flag makes the collector below retry once an organization is emitted.
            sequencesViewModel.setOnUploadRequested(true)
            tryUpload()
        }
        sequencesViewModel.selectedSequence.observe(viewLifecycleOwner) { s: MAPSequence ->
            sequence = s
        }
        rootView.findViewById<View>(R.id.toggleMap).setOnClickListener { mapInteractionListener.onClick() }
        

        // Collection restarts each time the fragment reaches RESUMED again, such as on return from
        // organization selection, and stops while it is below that state.
        viewLifecycleOwner.lifecycleScope.launch {
            this@UploadSequenceFragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                this@UploadSequenceFragment.sequencesViewModel.activeOrganization.collectLatest { organization ->
                    if (this@UploadSequenceFragment.sequencesViewModel.getOnUploadRequested()) {
                        // Because of collectLatest, a newer organization emitted during this 500
                        // ms wait cancels this attempt, and the wait starts over for the new
                        // value.
                        delay(500)
                        tryUpload(organization)
                    } 
                }
            }
        }

        
        val activity: Context? = context
        // gridLayoutManager is assigned only when a context exists; otherwise the read on the
        // layoutManager line hits an uninitialized lateinit and throws.
        if (activity != null) {
            gridLayoutManager = GridLayoutManager(
                activity,
                activity.resources.getInteger(R.integer.upload_grid_columns)
            )
        }
        val sequencesRecyclerView: RecyclerView =
            rootView.findViewById(R.id.sequenceRecyclerView)
        sequencesRecyclerView.setHasFixedSize(true)
        sequencesRecyclerView.layoutManager = gridLayoutManager
        recyclerView = sequencesRecyclerView
        setInProgress(true)
        // A second observer on the same LiveData: every emission both stores the sequence and
        // rebuilds the grid adapter.
        sequencesViewModel.selectedSequence.observe(viewLifecycleOwner) { sequence: MAPSequence ->
            setupRecyclerView(
                sequence
            )
        }
        // Reads selectedSequence.value once, so the map is drawn only for a sequence already
        // selected when the view is created; later selections change the grid but not the map.
        initMapboxMap()
        setInProgress(false)
        return rootView
    }

    override fun getUploadViewModel(): UploadViewModel = sequencesViewModel

    /**
     * Checks run in order: an ApplicationToken goes to the profile screen; with no passed and no
     * active organization, organization selection opens and the upload flag stays set. Otherwise
     * the upload starts. The organization argument is only tested for null: the button passes none
     * and relies on activeOrganization.value, while the collector passes the emitted value.
     */
    fun tryUpload(organization: Organization? = null) {
        if (sequencesViewModel.currentToken is AuthenticationController.Token.ApplicationToken) {
            (requireActivity() as TabbedMainActivity).navigateToBaseScreen(
                BaseScreen.Profile
            )
        } else if (organization == null && sequencesViewModel.activeOrganization.value == null) {
            BrisariaLogger.d(TAG, "Upload sequences fragment - open organizations")
            AnalyticsManager.analytics.logViewBrowsed(ViewName.CAPTURE_ORG_SELECTION)
            findNavController().navigate(R.id.sequence_fragment_to_settings_organizations_fragment)
        } else {
            uploadSequences(uploadViewModel.upload(sequences))
        }
    }

    /**
     * STARTED and SCHEDULED both show the same toast and pop back to the sequences list. Every
     * other status shows nothing, but the flag is cleared in all cases, so a later organization
     * emission does not retry.
     */
    override fun uploadSequences(uploadStatus: UploadRequestStatus) {
        when (uploadStatus) {
            UploadRequestStatus.STARTED -> {
                Toast.makeText(requireActivity(), R.string.uploading_in_progress, Toast.LENGTH_SHORT)
                    .show()
                findNavController().popBackStack(R.id.sequences_fragment, false)
            }
            UploadRequestStatus.SCHEDULED -> {
                Toast.makeText(requireActivity(), R.string.uploading_in_progress, Toast.LENGTH_SHORT)
                    .show()
                findNavController().popBackStack(R.id.sequences_fragment, false)
            }
            else -> {}
        }
        sequencesViewModel.setOnUploadRequested(false)
    }

    override fun updateSequences() {
    }

    /**
     * Always a one-element list holding the selected sequence.
     */
    override fun getSequences(): List<MAPSequence> {
        return listOf(sequence)
    }

    override fun configureBlockedAddresses() {
        findNavController()
            .navigate(R.id.action_sequence_details_fragment_to_settings_blocked_addresses_fragment)
    }

    /**
     * Builds a fresh adapter for each selection, with a listener that records the tapped image in
     * the shared view model before opening the photo details screen.
     */
    private fun setupRecyclerView(sequence: MAPSequence) {
        recyclerView.adapter = SequenceRecyclerViewAdapter(
            sequence,
            ImageClickListener { imagePath ->
                sequencesViewModel.selectImage(imagePath)
                openImageReviewFragment(imagePath)
            })
        val adapter: SequenceRecyclerViewAdapter =
            recyclerView.adapter as SequenceRecyclerViewAdapter
        adapter.notifyDataSetChanged()
    }

    private fun setInProgress(inProgress: Boolean) {
        setVisible(progressBar, inProgress)
    }

    private fun openImageReviewFragment(imagePath: File) {
        // No arguments are passed; the chosen image travels only through
        // sequencesViewModel.selectImage.
        findNavController().navigate(
            R.id.photo_details_fragment,
            null,
            NavOptions.Builder().setEnterAnim(R.anim.slide_in_from_right)
                .setExitAnim(R.anim.fade_out_half).setPopEnterAnim(R.anim.fade_in_half)
                .setPopExitAnim(R.anim.slide_out_to_right).build()
        )
    }

    private fun initMapboxMap() {
        // The MapView is created and started here, during onCreateView, with no saved state. The
        // fragment's onStart calls mapView.onStart again.
        mapView.onCreate(null)
        mapView.onStart()
        val sequence = sequencesViewModel.selectedSequence.value

        if (sequence != null) {
            val exifUtils = ExifUtils()
            // Centres on the EXIF location of the first image, so the sequence must hold at least
            // one image. If that image has no location, no map callback runs and no track or
            // symbols are drawn.
            val location = sequence.let { exifUtils.getLocationFor(it.images[0]) }

            if (location != null) {
                mapView.getMapAsync { mapboxMap: MapboxMap ->
                    val position = CameraPosition.Builder()
                        .target(LatLng(location))
                        .build()

                    // Only the target is set here; zoomMapToInclude later moves the camera to fit
                    // the track and the photo points.
                    mapboxMap.cameraPosition = position
                    mapboxMap.uiSettings.isRotateGesturesEnabled = false
                    mapboxMap.clear()
                    // The GPX parse and the location stream run concurrently, and both move the
                    // camera, so the one finishing last decides the final view.
                    DrawGpxLine(sequence, mapboxMap).execute()
                    MapBoxUtils.setMapStyle(
                            mapboxMap,
                            MapControllerFactory.mapController.currentMapStyle.value
                        ) { style ->
                            val symbolManager = SymbolManager(mapView, mapboxMap, style)
                            showPhotoLocations(mapboxMap, style, symbolManager)
                            MapBoxUtils.updateDefaultMapSettings(mapboxMap, requireActivity())
                        }
                }
            }
        }
    }

    /**
     * The location stream yields one result per image. For each result, up to two symbols are
     * placed: the file's EXIF location with the current_location icon, and the computed capture
     * location with the photo_position icon. Each is rotated by its bearing. Only capture
     * locations are collected for the final zoom.
     */
    fun showPhotoLocations(mapboxMap: MapboxMap, style: Style, symbolManager: SymbolManager) {
        val exifUtils = ExifUtils()
        exifUtils.calculateLocationForSequence(
            sequencesViewModel.selectedSequence.value!!
        ).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CapturePropertiesAndFile> {
                // Filled on the main thread because of observeOn, and read once in onComplete.
                val points: MutableList<LatLng> = ArrayList()
                override fun onSubscribe(d: Disposable) {
                    locationsDisposable = d
                }
                override fun onNext(result: CapturePropertiesAndFile) {
                    val image = result.image
                    val location = result.uploadCaptureProperties.location
                    val iconLocation = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_current_position
                        )
                    style.addImage("current_location", iconLocation)
                    val iconPhotoLocation = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_cameraui_locating
                        )
                    style.addImage("photo_position", iconPhotoLocation)
                    val geoLocation = exifUtils.getLocationFor(image)
                    if (geoLocation != null) {
                        val symbolOptions = SymbolOptions()
                            .withLatLng(LatLng(geoLocation.latitude, geoLocation.longitude))
                            .withIconImage("current_location").withIconRotate(geoLocation.bearing)
                        symbolManager.create(symbolOptions)
                    }
                    if (location != null) {
                        points.add(LatLng(location))
                        val symbolOptions = SymbolOptions()
                            .withLatLng(LatLng(location))
                            .withIconImage("photo_position").withIconRotate(location.bearing)
                        symbolManager.create(symbolOptions)
                    }
                }

                // An error ends the stream with no zoom to the photo points.
                override fun onError(throwable: Throwable) {}
                override fun onComplete() {
                    zoomMapToInclude(points, mapboxMap)
                }
            })
        // The map is shown at once, before any symbol arrives.
        mapView.visibility = View.VISIBLE
    }


    /**
     * With two or more points, the camera fits their bounds with zero padding; for example, three
     * points frame all three. With exactly one point, the map recentres without changing zoom.
     * With none, the camera stays put.
     */
    @Throws(InvalidLatLngBoundsException::class)
    private fun zoomMapToInclude(points: List<LatLng>, mapboxMap: MapboxMap) {
        if (points.size > 1) {
            mapboxMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.Builder().includes(
                                points
                            ).build(), 0
                    )
                )
        } else if (points.size == 1) {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(points[0]))
        }
    }

    /**
     * The map resumes before the base class does; in onPause it is paused after the base class.
     */
    override fun onResume() {
        mapView.onResume()
        super.onResume()
        AnalyticsManager.analytics.logViewBrowsed(ViewName.UPLOAD_SEQUENCE_DETAIL)
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroyView() {
        // The stream is disposed before the map is destroyed, so no later onNext adds symbols to a
        // destroyed map.
        locationsDisposable?.dispose()
        mapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * An inner class, so it can reach mapView for the line colour, logTag and zoomMapToInclude.
     * This is why the static-field-leak lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    internal inner class DrawGpxLine(
        private val sequence: MAPSequence,
        private val mapboxMap: MapboxMap
    ) : AsyncTask<Void?, Void?, List<PolylineOptions>>() {
        override fun doInBackground(vararg params: Void?): List<PolylineOptions> {
            val listOfLines: MutableList<PolylineOptions> = ArrayList()
            // A sequence without a GPX logger yields an empty list, so no track is drawn.
            val gpxFileHandler = sequence.gpxLogger ?: return listOfLines
            try {
                val parser = GPXParser()
                val file = gpxFileHandler.trackFile
                val parsedGpx =
                    parser.parse(FileInputStream(file))
                // Produces one red polyline of width 2 per track segment; a track with three
                // segments gives three lines.
                parsedGpx.tracks.forEach { track ->
                    track.trackSegments.forEach { trackSegment ->
                        val points: MutableList<LatLng> = ArrayList()
                        trackSegment.trackPoints.forEach { trackPoint ->
                            points.add(LatLng(trackPoint.latitude, trackPoint.longitude))
                        }
                        val polylineOptions = PolylineOptions()
                            .color(ContextCompat.getColor(mapView.context, R.color.gps_red)).width(2f)
                        polylineOptions.addAll(points)
                        listOfLines.add(polylineOptions)
                    }
                }
            } catch (e: IOException) {
                // A failed open or parse is logged, and the list is returned empty.
                MAPSdkLogger.e(logTag, "couldn't parse GPX", e)
            } catch (e: XmlPullParserException) {
                MAPSdkLogger.e(logTag, "couldn't parse GPX", e)
            }
            return listOfLines
        }

        /**
         * Runs on the main thread. The camera is re-fitted after each line, so with several
         * segments the final view fits only the last segment, unless the location stream zooms
         * later.
         */
        override fun onPostExecute(lines: List<PolylineOptions>) {
            lines.forEach { line ->
                mapboxMap.addPolyline(line)
                try {
                    zoomMapToInclude(line.points, mapboxMap)
                } catch (e: InvalidLatLngBoundsException) {
                    MAPSdkLogger.e(logTag, "Invalid LatLng", e)
                }
            }
        }
    }

    companion object {
        /**
         * Tag for the debug message in tryUpload.
         */
        private val TAG: String = UploadSequenceFragment::class.java.canonicalName
    }
}
