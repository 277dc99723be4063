/*
 * Runs an explore screen that pairs a native map with an image viewer page in a WebView and keeps
 * the two in step. Taps on the map, search results and launch arguments become an image key that
 * is sent to the page as `mly.moveTo`. The page calls back through two JavaScript bridge objects
 * to move the map marker and camera and to report the loaded image and its owner. A view model
 * supplies the map style, the saved camera position and a flow of sequences, which `initMap` draws
 * as a white line layer and a circle layer. Three layout modes (map only, split, viewer only) are
 * switched by the fullscreen buttons, by back presses and by map taps. Map-dependent calls do
 * nothing until `onMapReady` has stored `mapboxMap`, and nothing again once `onDestroyView` has
 * cleared it.
 */
package app.brisaria.android.old.tabs

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import app.brisaria.android.common.BuildConfigProxy
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.UserInteraction
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.android.view.geo.GeocoderAutoCompleteViewBrisaria
import app.brisaria.android.common.device.location.locationPermissionsGranded
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.explore.ExploreViewModel
import app.brisaria.android.presentation.explore.ExploreViewModel.Companion.SavedCameraPosition

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brisaria.app.R
import com.mapzen.android.lost.internal.FusionEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ExploreFragment : BaseFragment() {

    /**
     * Provides the map style, the last camera position, the logged-in user state and the sequence
     * features drawn on the map.
     */
    private val viewModel: ExploreViewModel by viewModels()

    /**
     * Bridge object registered under `USERNAME_WEB_CALLBACK`; the page reports the current image
     * owner, which the share analytics and the profile link read.
     */
    private val userNameCallback = object {
        @JavascriptInterface
        fun setCurrentImageUsername(username: String?) {
            currentImageUsername = username
        }
    }

    /**
     * Called from the page's script under BRISARIA_WEB_CALLBACK when the viewer changes image.
     * Map work is posted to the main thread by the callees.
     */
    private val brisariaWebCallback = object {
        // Sets the heading marker first and then centres the camera; both calls return early while
        // the map is not ready.
        @JavascriptInterface
        fun moveMapTo(lat: Double, lon: Double, ca: Float) {
            setMapMarker(LatLng(lat, lon), ca)
            moveMapToLocation(LatLng(lat,lon))
        }

        @JavascriptInterface
        fun imageLoaded(imgKey: String?) {
            // A null key from the page is ignored, so `targetImageKey` keeps its last value.
            imgKey?.let { onImageLoaded(it) }
        }
    }

    /**
     * Image the viewer shows or should show. It is set from launch arguments, saved state, viewer
     * callbacks and map taps, and it drives sharing and saved state.
     */
    private var targetImageKey: Long? = null
    private var targetLocation: LatLng? = null
    /**
     * Image key and optional location from launch arguments; when set, sequences are not loaded
     * and the camera position is not saved on teardown.
     */
    private var previewedSequence: Pair<Long, LatLng?>? = null
    /**
     * Lets only the first view with no target start in map-only layout; `onDestroyView` resets it
     * when the viewer was hidden.
     */
    private var isFirstTimeOpened = true;

    private lateinit var browserRootView: View
    private lateinit var mapJsWrapper: View
    private lateinit var lowerPartWrapper: View
    private lateinit var openFullscreenMJS: View
    private lateinit var closeFullScreenMJS: View
    private lateinit var mapJs: WebView
    private lateinit var logoView: View
    private lateinit var mapView: MapView
    /**
     * Written on the main thread in `onMapReady` and `onDestroyView`, but read by bridge methods
     * that Android runs on a WebView thread, hence volatile.
     */
    @Volatile private var mapboxMap: MapboxMap? = null
    private lateinit var locationServices: FusionEngine
    private lateinit var openFullscreenMap: View
    private lateinit var closeFullScreenMap: View
    /**
     * Both flags are per view: `onCreateView` clears them because each new WebView starts without
     * a page or a token.
     */
    private var mjsAuth = false
    private var mjsLoaded = false
    private var currentImageUsername: String? = null
    /**
     * Added in `onResume` and removed in `onPause`; each layout pass of the viewer wrapper asks
     * the page to resize its viewer.
     */
    private val resizeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            mapJs.loadUrl("javascript:mly.resize()")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reset before anything else, since the fragment instance and these fields survive while
        // its view is recreated.
        mjsAuth = false
        mjsLoaded = false
        currentImageUsername = null
        BrisariaLogger.v(TAG, "onCreateView")

        // Only a bundle containing `IMAGE_KEY`, as built by `createPictureBundle`, sets a target;
        // the location inside it may be null.
        arguments?.let { bundle ->
            if (bundle.containsKey(IMAGE_KEY))
                Pair(
                    bundle.getLong(IMAGE_KEY),
                    bundle.getParcelable<LatLng>(LOCATION_KEY)
                ).also {
                    setTargetImageKey(it.first)
                    setTargetLocation(it.second)
                    previewedSequence = it
                }
        }

        showAppAndNavbar(true)

        // Supplies `lastLocation` for the location button and the initial camera in `initMap`.
        locationServices = FusionEngine(context, null)

        browserRootView = inflater.inflate(R.layout.fragment_explore, container, false)
        browserRootView.setBackgroundColor(resources.getColor(R.color.transparent))

        // Views must be bound before `mapView.onCreate` and before any listener below touches the
        // lateinit fields.
        initViews(browserRootView)
        mapView.onCreate(savedInstanceState)
        // Bridges are attached before `loadUrl`, so the page script can find them as soon as it
        // runs.
        mapJs.addJavascriptInterface(brisariaWebCallback, BRISARIA_WEB_CALLBACK)
        mapJs.addJavascriptInterface(userNameCallback, USERNAME_WEB_CALLBACK)
        mapView.setBackgroundColor(resources.getColor(android.R.color.transparent))


        openFullscreenMJS.setOnClickListener {
            maximiseMJS()
            AnalyticsManager.analytics.logViewBrowsed(ViewName.MAP_SEQUENCE)
        }

        openFullscreenMap.setOnClickListener {
            maximiseMap()
            AnalyticsManager.analytics.logViewBrowsed(ViewName.MAP_SEQUENCE_FULLSCREEN)
        }

        closeFullScreenMap.setOnClickListener {
            equalMJSandMap()
        }

        closeFullScreenMJS.setOnClickListener {
            equalMJSandMap()
        }

        // The search field lives in the activity's app bar, not in this fragment's layout.
        requireActivity().findViewById<GeocoderAutoCompleteViewBrisaria>(R.id.app_bar_search).apply {
            setSearchService(initAutoCompleteService()
                .apply { autocompleteCallback = autocompleteCallback() })
            // On a picked place the camera moves, the map may select a nearby image, and the
            // layout is then forced to map only with the viewer button and logo hidden.
            onLocationSelected { location ->
                val newLatLng = LatLng(location.latitude, location.longitude)
                openFullscreenMJS.isVisible = true
                lifecycleScope.launch {
                    moveMapToLocation(newLatLng)
                    moveToLocation(newLatLng)
                    openFullscreenMap.callOnClick()
                    openFullscreenMJS.isVisible = false
                    logoView.isVisible = false
                    AnalyticsManager.analytics.logGeocodeLocation()
                }
            }
        }

        mapJs.settings.javaScriptEnabled = true
        // Forwards page console output to the app log with its source line and file.
        mapJs.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cmsg: ConsoleMessage?): Boolean {
                BrisariaLogger.d(TAG, "js" + " ${cmsg?.lineNumber()} in ${cmsg?.sourceId()}: ${cmsg?.message()}")
                return super.onConsoleMessage(cmsg)
            }
        }

        mapJs.loadUrl(BROWSE_HTML)

        browserRootView.findViewById<ImageView>(R.id.logoView).setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))

        // Does nothing without location permission or a last known fix; otherwise it centres the
        // camera there, turns off rotation and reapplies the default map settings.
        browserRootView.findViewById<View>(R.id.location_toggle_fab).setOnClickListener {

            if (!requireContext().locationPermissionsGranded()) {
                return@setOnClickListener
            }
            locationServices.apply {
                lastLocation?.let { location ->
                        mapboxMap?.let { map ->
                            map.cameraPosition = CameraPosition.Builder().target(
                                LatLng(location)
                            ).build()
                            with(map.uiSettings) {
                                isRotateGesturesEnabled = false
                            }
                            MapBoxUtils.updateDefaultMapSettings(map, requireActivity())
                        }
                }
            }
        }

        // Restore the image key from saved instance state
        savedInstanceState?.let {
            // A saved key replaces one taken from arguments, so a recreated view reopens the image
            // last shown.
            if (savedInstanceState.containsKey(CURRENT_IMAGE_KEY)) {
                BrisariaLogger.d(TAG, "saved instance state image is $targetImageKey")
                targetImageKey = savedInstanceState.getLong(CURRENT_IMAGE_KEY)
            }
        }

        // Startup priority: an image key moves the viewer, else a location opens the map at that
        // spot, else the first open shows the map alone.
        val tLoc = targetLocation
        if (targetImageKey != null) {
            BrisariaLogger.d(TAG, "target image key is $targetImageKey")
            moveToImage(targetImageKey)
        } else if (tLoc != null) {
            openFullscreenMap.callOnClick()
            moveMapToLocation(tLoc)
            // Replaces any client so that, once the page has loaded, the location is resolved to
            // an image through `moveToLocation`.
            mapJs.setWebViewClient(object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    moveToLocation(tLoc)
                }
            })
            // Cleared so that the style callback in `initMapView` sees no pending location and
            // draws the sequences.
            targetLocation = null
        } else if (isFirstTimeOpened) {
            maximiseMap()
            isFirstTimeOpened = false
        }
        browserRootView.findViewById<View>(R.id.share).setOnClickListener {
            // Sharing is possible only while an image is selected; the text is a link built from
            // `DOMAIN` and the key.
            targetImageKey?.let { imageKey ->
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, "$DOMAIN/map/im/$imageKey")
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    requireContext().getString(R.string.share_image_caption)
                )
                requireContext().startActivity(
                    Intent.createChooser(
                        shareIntent,
                        requireContext().resources.getText(R.string.send_to)
                    )
                )
                // Analytics are logged only when the page has reported an owner; `own` is "true"
                // only when it matches the logged-in user's name, and it is "false" when nobody is
                // logged in.
                currentImageUsername?.let {
                    val valueParams = HashMap<String, String>()
                    val username =
                        (viewModel.userStateFlow.value as? UserState.LoggedIn)?.user?.userName
                    valueParams["own"] = ((it == username).toString())
                    AnalyticsManager.analytics.logUserInteraction(
                        UserInteraction.SHARED_IMAGE,
                        valueParams
                    )
                }
            }
        }

        // Both branches set up the map; only a view without a previewed sequence asks the view
        // model to populate sequences.
        previewedSequence?.let {
            initMapView()
        } ?: run {
            viewModel.populateWithSequence()
            initMapView()
        }

        return browserRootView
    }



    /** Init view*/

    private fun initViews(mainView: View) {
        mapView = mainView.findViewById(R.id.mapboxMap)
        mapJsWrapper = mainView.findViewById(R.id.mapjsWrapper)
        mapJs = mainView.findViewById(R.id.mapjs)
        logoView = mainView.findViewById(R.id.logoView)
        lowerPartWrapper = mainView.findViewById(R.id.lowerPartWrapper)
        openFullscreenMJS = mainView.findViewById(R.id.openFullscreenMJS)
        closeFullScreenMJS = mainView.findViewById(R.id.closeFullScreenMJS)
        openFullscreenMap = mainView.findViewById(R.id.openfullscreenMap)
        closeFullScreenMap = mainView.findViewById(R.id.closeFullScreenMap)
    }

    private fun initMapView() {
        browserRootView
            .findViewById<View>(R.id.location_toggle_fab)
            .isVisible = true

        // The callback can arrive after the fragment is detached, so it returns before touching
        // the activity or storing the map.
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: MapboxMap) {
                if (!isAdded) {
                    return
                }
                mapboxMap = map
                MapBoxUtils.updateDefaultMapSettings(map, requireActivity())
                // Returning true consumes every map tap, which is resolved to an image or a zoom
                // step by `moveToLocation`.
                map.addOnMapClickListener { tappedPoint ->
                    BrisariaLogger.d(TAG, "map clicker $tappedPoint")
                    moveToLocation(tappedPoint)
                    true
                }
                MapBoxUtils.setMapStyle(
                    map,
                    viewModel.mapStyle
                ) { style: Style ->
                    if (targetLocation == null || previewedSequence != null) initMap(map, style)
                }
            }
        })
    }


    /**
     * Does its work only while the view lifecycle is resumed. A previewed sequence only positions
     * the camera at its location and returns before any sequence data is drawn. Otherwise the
     * camera comes from the view model's saved position or the last device location, and each
     * emission of `sequencesFlow` either updates the existing GeoJSON sources or, the first time,
     * adds them with their line and circle layers. `collectLatest` drops an unfinished update when
     * a newer list arrives.
     */
    fun initMap(map: MapboxMap, style: Style){
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            val presetSequence = previewedSequence
            if (presetSequence != null) {
                presetSequence.second?.let {
                    SavedCameraPosition.toSavedCameraPos(it)?.let {
                        map.cameraPosition = SavedCameraPosition.updateWithSavedPosition(
                            CameraPosition.Builder(),
                            it
                        ).build()
                    }
                }
                return@launchWhenResumed
            }
            // We are dealing with normal processing here
            with(viewModel) {
                (savedCameraPosition
                    ?: locationServices.getLastLocation()?.let { SavedCameraPosition.toSavedCameraPos(it) })
                    ?.let {
                        map.cameraPosition = SavedCameraPosition.updateWithSavedPosition(
                            CameraPosition.Builder(),
                            it
                        ).build()
                    }
            }
            viewModel.sequencesFlow.collectLatest { unvisitedForEachSequence ->
                map.style?.getSource(sequencesSourceName)?.apply {
                    FeatureCollection.fromFeatures(unvisitedForEachSequence.mapNotNull { it.lineFeature })
                        .also {
                            (this as? GeoJsonSource)?.setGeoJson(it)
                        }
                } ?: run {
                    val sequencesLineFeatures =
                        unvisitedForEachSequence.mapNotNull { it.lineFeature }
                    style.addSource(
                        GeoJsonSource(
                            sequencesSourceName,
                            FeatureCollection.fromFeatures(sequencesLineFeatures)
                        )
                    )
                    style.addLayer(
                        LineLayer(sequencesLayerName, sequencesSourceName).withProperties(
                            lineColor(Color.WHITE),
                            lineWidth(2F),
                            lineCap(Property.LINE_CAP_ROUND),
                            lineJoin(Property.LINE_JOIN_ROUND)
                        )
                    )
                }
                // Image features from every sequence are flattened into one collection; for
                // example two sequences with 3 and 5 points give 8 circles.
                style.sources.firstOrNull { it.id == imagesSourceName }?.apply {
                    FeatureCollection.fromFeatures(unvisitedForEachSequence.mapNotNull { it.imageFeatures }
                        .flatten()).let {
                        (this as? GeoJsonSource)?.setGeoJson(it)
                    }
                } ?: run {
                    val imageFeatures =
                        unvisitedForEachSequence.mapNotNull { it.imageFeatures }.flatten()
                    val sequencesFeatures = FeatureCollection.fromFeatures(imageFeatures)
                    style.addSource(GeoJsonSource(imagesSourceName, sequencesFeatures))
                    style.addLayer(
                        CircleLayer(imagesLayerName, imagesSourceName).withProperties(
                            circleRadius(3F),
                            circleColor(Color.WHITE),
                            circleStrokeWidth(1F)
                        )
                    )
                }
            }
        }
    }

    /** App bar and navbar management */

    @SuppressLint("SourceLockedOrientationActivity")
    private fun showAppAndNavbar(show: Boolean) {
        // Showing the bars forces portrait and enables the drawer; hiding them goes immersive in
        // landscape and disables the drawer.
        getMainActivity()?.apply {
            setAppBarVisibility(show)
            setNavBarVisibility(show)
            if (show) {
                showSystemUI()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                drawerHandler.setAvailable(true)
            } else {
                hideSystemUI(true)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                drawerHandler.setAvailable(false)
            }
        }
    }

    /**
     * Map-only layout: the viewer is hidden and the button that returns to the split view shows
     * only when an image is selected.
     */
    fun maximiseMap() {
        mapJsWrapper.isVisible = false
        lowerPartWrapper.isVisible = true
        openFullscreenMJS.isVisible = false
        closeFullScreenMJS.isVisible = false
        openFullscreenMap.isVisible = false
        // Evaluates to true for any non-null key and to false when no image is selected.
        closeFullScreenMap.isVisible = targetImageKey?.let { true } ?: run { false }
        showAppAndNavbar(true)
    }

    /** Time and Location moving logic */

    private fun moveToImage(imageKey: Long?) {
        BrisariaLogger.d(TAG, "moving to image $imageKey")
        if (imageKey == null) {
            return
        }
        // Before the first page load the move is deferred to `onPageFinished` through a new
        // client.
        if (mjsLoaded) {
            moveMJSToImage(imageKey)
        } else {
            setupNewWebClient(imageKey)
        }
        // Leaving map-only mode puts the viewer back on screen beside the map.
        if (closeFullScreenMap.isVisible) {
            closeFullScreenMap.callOnClick()
        }
    }

    /**
     * Installs a client that marks the page loaded and moves to `imageKey` whenever a page
     * finishes. Returning true stops the WebView from following any link itself; links containing
     * `PHOTO` open the current owner's profile through the main activity.
     */
    private fun setupNewWebClient(imageKey: Long?) {
        val client = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                mjsLoaded = true
                moveMJSToImage(imageKey)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains(PHOTO)) {
                    getMainActivity()?.openUri(Uri.parse("$DOMAIN$APP_USER${currentImageUsername}"))
                    return true
                }
                return true
            }
        }
        mapJs.webViewClient = client
    }

    private fun authenthicateUserInMJS() {
        BrisariaLogger.v(TAG, "authenthicateUserInMJS")
        // Runs once per view; later calls skip it because `mjsAuth` stays true until the next
        // `onCreateView`.
        if (!mjsAuth) {
            AuthenticationControllerImpl.currentAccessToken.value.let {
                mapJs.loadUrl("javascript:mly.setAccessToken('$it');")
                mjsAuth = true
                BrisariaLogger.v(TAG, "accessToken set")
            }
        }
    }

    /**
     * Records the key, makes sure the page has a token, then asks the page to move; the client is
     * replaced so that a page reload returns to this image.
     */
    fun moveMJSToImage(imageKey: Long?) {
        BrisariaLogger.v(TAG, "moveMJSToImage $imageKey")
        if(imageKey == null) return
        targetImageKey = imageKey
        authenthicateUserInMJS()
        mapJs.loadUrl("javascript:mly.moveTo('$imageKey');")
        setupNewWebClient(imageKey)
        AnalyticsManager.analytics.logMapClicked()
    }

    /**
     * Below zoom 14 a tap only zooms in, so that features are large enough to pick. At 14 or more
     * it takes the first image feature near the tap, or else the first sequence's `image_id`, and
     * sends that key to the viewer. For example a tap at zoom 12 animates to zoom 14 over 1000 ms
     * and selects nothing.
     */
    fun moveToLocation(tapPoint: LatLng) {
        val map = mapboxMap ?: return
        if (map.cameraPosition.zoom < 14) {
            lifecycleScope.launch(Dispatchers.Main) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(
                        LatLng(tapPoint)
                    ).zoom(
                        14.0
                    ).build()), 1000)
            }
        } else {
            var imageFeatures: FeatureCollection? = null
            var sequencesFeatures: FeatureCollection? = null
            if (map.style?.getLayer("brisaria-sequence") != null) {
                if(map.style?.getLayer("brisaria-image") != null) {
                    imageFeatures =
                        FeatureCollection.fromFeatures(getFeaturesInViewport(map, "brisaria-image", tapPoint))
                }
                sequencesFeatures =
                    FeatureCollection.fromFeatures(getFeaturesInViewport(map, "brisaria-sequence", tapPoint))
            }
            // An image point's own `id` is preferred over the sequence's `image_id`.
            val foundImageKey = imageFeatures?.features()?.firstOrNull()?.properties()?.get("id")
                ?: sequencesFeatures?.features()?.firstOrNull()?.properties()?.get("image_id")

            // A value that is not a number yields no key and the tap is ignored; when the viewer
            // is hidden the split layout is restored first.
            foundImageKey?.asLong?.let { foundImageKeyLong ->
                if (!mapJsWrapper.isVisible) {
                    closeFullScreenMap.callOnClick()
                }
                targetImageKey = foundImageKeyLong
                moveMJSToImage(foundImageKeyLong)
            } ?: return
        }
    }

    /**
     * Queries a 50-pixel square centred on the tap; a tap at screen point (200, 300) searches x
     * 175 to 225 and y 275 to 325.
     */
    private fun getFeaturesInViewport(
        map: MapboxMap,
        layerName: String,
        tapPoint: LatLng
    ): List<Feature> {
        val rectSize = 50F
        val pixelTapPoint = map.projection.toScreenLocation(tapPoint)
        return map.queryRenderedFeatures(
            RectF(
                pixelTapPoint.x - rectSize / 2,
                pixelTapPoint.y + rectSize / 2,
                pixelTapPoint.x + rectSize / 2,
                pixelTapPoint.y - rectSize / 2
            ),
            layerName
        )
    }
    /** Lifecycle methods*/
    override fun onResume() {
        BrisariaLogger.v(TAG, "onResume")
        super.onResume()
        // The map view needs every lifecycle callback forwarded to it.
        mapView.onResume()
        brisariaResize()
    }

    override fun onDestroyView() {
        // Bridges are removed before the view goes away, so the page can no longer call into this
        // view.
        mapJs.removeJavascriptInterface(BRISARIA_WEB_CALLBACK)
        mapJs.removeJavascriptInterface(USERNAME_WEB_CALLBACK)
        // A previewed sequence would otherwise overwrite the user's normal camera position.
        if (previewedSequence == null) {
            mapboxMap?.let {
                viewModel.updateLastCameraPosition(it.cameraPosition)
            }
        }
        // Cleared before `mapView.onDestroy` so that bridge calls and coroutines arriving later
        // find no map and return.
        mapboxMap = null
        mapView.onDestroy()
        if (mapJsWrapper.isGone) {
            isFirstTimeOpened = true
        }
        super.onDestroyView()
    }

    private fun brisariaResize() {
        mapJsWrapper.viewTreeObserver.addOnGlobalLayoutListener(resizeListener)
    }

    /**
     * Back is consumed only to leave viewer-only mode, which returns to the split layout.
     */
    override fun onBackPressed(): Boolean =
        if (closeFullScreenMJS.isVisible) {
            BrisariaLogger.v(TAG, "closeFullScreenMJS on click")
            closeFullScreenMJS.callOnClick()
            true
        } else {
            BrisariaLogger.v(TAG, "onBackPressed returns false")
            false
        }

    /**
     * Split layout: viewer and map are both shown, each with a button to maximise it.
     */
    fun equalMJSandMap() {
        mapJsWrapper.isVisible = true
        lowerPartWrapper.isVisible = true
        openFullscreenMJS.isVisible = true
        closeFullScreenMJS.isVisible = false
        openFullscreenMap.isVisible = true
        closeFullScreenMap.isVisible = false
        showAppAndNavbar(true)
    }

    /**
     * Viewer-only layout hides the map, the app bar and the navigation bar, and switches to
     * landscape.
     */
    private fun maximiseMJS() {
        mapJsWrapper.isVisible = true
        lowerPartWrapper.isVisible = false
        openFullscreenMJS.isVisible = false
        closeFullScreenMJS.isVisible = true
        openFullscreenMap.isVisible = false
        closeFullScreenMap.isVisible = false
        showAppAndNavbar(false)
    }

    override fun onPause() {
        super.onPause()
        mapJsWrapper.viewTreeObserver.removeOnGlobalLayoutListener(resizeListener)
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because the state can be saved before `onCreateView` has bound the map view.
        if(::mapView.isInitialized) mapView.onSaveInstanceState(outState)
        targetImageKey?.let { outState.putLong(CURRENT_IMAGE_KEY, it) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * A null key leaves the current target unchanged; only the camera moves, not the viewer.
     */
    fun setLocation(location: LatLng, key: Long?) {
        key?.let {
            targetImageKey = it
        }
        moveMapToLocation(location)
    }

    fun moveMapToLocation(loc: LatLng?) {
        // Launched on the main coroutine dispatcher so that bridge threads may call it; it does
        // nothing while the map is not ready.
        lifecycleScope.launch(Dispatchers.Main) {
            mapboxMap?.let { map ->
                map.cameraPosition = CameraPosition.Builder().target(
                    LatLng(loc)
                ).build()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    private fun setTargetLocation(targetLocation: LatLng?) {
        this.targetLocation = targetLocation
    }

    private fun setTargetImageKey(targetImageKey: Long) {
        BrisariaLogger.d(TAG, "setting targetImageKey to $targetImageKey")
        this.targetImageKey = targetImageKey
    }

    /*Marker management*/
    fun setMapMarker(markerLocation: LatLng?, ca: Float) {
        // Returns at once when the map is not ready; otherwise the icon is registered and the
        // marker redrawn on the main thread.
        val map = mapboxMap ?: return
        lifecycleScope.launch(Dispatchers.Main) {
            addIconAsSourceToMap()
            markerLocation?.let { loc ->
                if (loc.latitude == 0.0) {
                    return@launch
                }
                drawImagePositionLayer(map.style, loc, ca)
            }
        }
    }

    private fun drawImagePositionLayer(
        style: Style?,
        markerLocation: LatLng,
        ca: Float
    ) {
        // The old marker layer is removed before its source because the layer refers to the
        // source. Recreating both each time leaves one marker, rotated by `ca` degrees.
        style?.let { style ->
            if(style.getLayer(CURRENT_POS_LAYER) != null) {
                style.removeLayer(CURRENT_POS_LAYER)
            }
            if(style.getSource(CURRENT_POS) != null) {
                style.removeSource(CURRENT_POS)
            }
            GeoJsonSource(
                CURRENT_POS,
                Feature.fromGeometry(
                    Point.fromLngLat(
                        markerLocation.longitude,
                        markerLocation.latitude
                    )
                )
            ).apply {
                style.addSource(this)
                SymbolLayer(CURRENT_POS_LAYER, CURRENT_POS).withProperties(
                    iconImage(CURRENT_POSITION_ICON),
                    iconRotate(ca)
                ).apply {
                    style.addLayer(this)
                }
            }
        }
    }

    /**
     * Called before every marker draw; if the style rejects the image, the exception is logged and
     * the marker may draw without its icon.
     */
    private fun addIconAsSourceToMap() {
        try {
            val iconLocation = BitmapFactory.decodeResource(resources, R.drawable.ic_current_position)
            mapboxMap?.style?.addImage(CURRENT_POSITION_ICON, iconLocation)
        } catch (e: IllegalStateException) {
            BrisariaLogger.e(TAG, "can't add icon to Map", e)
        }
    }

    private fun onImageLoaded(imgKey: String) {
        // A key that is not numeric makes `toLong` throw inside the bridge call.
        targetImageKey = imgKey.toLong()
        AnalyticsManager.analytics.logMapNavigated()
    }

    companion object {
        private val DOMAIN = BuildConfigProxy.DOMAIN
        val TAG: String? = ExploreFragment::class.java.simpleName
        private const val BRISARIA_WEB_CALLBACK = "BrisariaWebCallback"
        private const val USERNAME_WEB_CALLBACK = "UsernameCallback"
        private const val BROWSE_HTML = "file:///android_asset/mjs/browse.html"
        private const val CURRENT_IMAGE_KEY = "targetImageKey"
        private const val APP_USER = "/app/user/"
        private const val PHOTO = "photo"
        private const val CURRENT_POSITION_ICON = "current_position_icon"
        private const val CURRENT_POS_LAYER = "current_pos_layer"
        private const val CURRENT_POS = "current_pos"
        private const val IMAGE_KEY = "image_key"
        private const val LOCATION_KEY = "location_key"

        /**
         * Builds the arguments that `onCreateView` reads; the presence of `IMAGE_KEY` is what
         * marks the launch as a previewed image.
         */
        @JvmStatic
        fun createPictureBundle(location: LatLng?, imageKey: Long): Bundle =
            Bundle().apply {
                putParcelable(LOCATION_KEY, location)
                putLong(IMAGE_KEY, imageKey)
            }
    }
}
