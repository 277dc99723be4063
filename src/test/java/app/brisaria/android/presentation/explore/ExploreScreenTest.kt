/*
 * Robolectric tests of the explore screens: the map with search, filters and styles, the image
 * viewer in a WebView, and the per-user and per-capture views. They are hosted in a nav host
 * holding the three explore routes and run against a local server. ExploreScreenBase supplies the
 * screen, lookups across every window's views, clicks through semantics, real touch gestures on
 * the map, and setup that makes the map follow the device. The tests check the camera, the layers
 * of the map style, the view model's state, what the server holds, and the callbacks collected in
 * snackbars and usersOpened. The viewer's page is played by the StandInViewerPage shadow, so tests
 * finish its loading and run it by hand.
 */
package app.brisaria.android.presentation.explore

import android.Manifest
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.compose.setContent
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.capture.LatLng as BrisariaLatLng
import app.brisaria.android.presentation.Device
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.formatDate
import com.brisaria.app.R
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The explore routes hosted as the app's nav host joins them. A test that reads what the view model saves gets a class of
 * its own (a fresh JVM): the view model factory keeps the first test's application. */
abstract class ExploreScreenBase {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Both lists are filled by the callbacks passed to the explore routes, and tests assert on
     * them.
     */
    protected val snackbars = mutableListOf<String>()
    protected val usersOpened = mutableListOf<String>()
    protected lateinit var nav: NavHostController
    /**
     * Resolves a string resource, so tests find nodes by the app's own text.
     */
    protected fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * The current test's screen, kept so closeTheScreen can clear it afterwards.
     */
    private var shown: ScreenNodes? = null

    /** Leaves no screen (nor its dialogs) behind for the next test: its composition ends. */
    @After
    fun closeTheScreen() {
        // Empty content disposes the composition. When no screen was shown, both calls do nothing.
        shown?.activity?.setContent {}
        shown?.idle()
    }

    /** The explore routes in a nav host, as the app's nav host joins them. */
    protected fun explore(): ScreenNodes {
        // The app is started before anything is composed.
        startTheApp()
        // As on a device where the user allowed location: the map's location component is activated, and with it camera moves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return ScreenNodes {
            nav = rememberNavController()
            // Starts on EXPLORE_ROUTE. All three destinations send opened users and snackbar
            // messages to the same two lists; their other two callbacks do nothing.
            NavHost(nav, EXPLORE_ROUTE) {
                exploreScreen({ usersOpened += it }, { snackbars += it }, {}, {})
                exploreCaptureScreen({ usersOpened += it }, { snackbars += it }, {}, {})
                exploreUserScreen({ usersOpened += it }, { snackbars += it }, {}, {})
            }
        }.also { shown = it }
    }

    /** The views of every window (the activity's and the dialogs'). */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    protected fun views(screen: ScreenNodes) = screen.views(screen.windows()).toList()

    protected fun map(screen: ScreenNodes): MapboxMap {
        var map: MapboxMap? = null
        // The destination left behind goes once its transition ends.
        screen.waitFor("one map") { views(screen).filterIsInstance<MapView>().size == 1 }
        // getMapAsync delivers the map through a callback, so the map is stored and waited on
        // until its style has loaded and its layers can be read.
        views(screen).filterIsInstance<MapView>().single().getMapAsync { map = it }
        screen.waitFor("the map") { map?.style != null }
        return map!!
    }

    /** Clicks the node described so (icons have no text). */
    protected fun clickDescribed(screen: ScreenNodes, description: String?) {
        screen.idle()
        // Walks each compose root's unmerged semantics tree one level at a time. generateSequence
        // yields the node list of each level until a level has no children, and flatten joins the
        // levels in breadth-first order.
        val nodes = views(screen).filterIsInstance<ViewRootForTest>().flatMap { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
        }
        // A node counts as described if it, or any node below it, has a content description
        // containing the text.
        fun described(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true || n.children.any(::described)
        // A bare node has no content description or text anywhere in its subtree.
        fun bare(n: SemanticsNode): Boolean = SemanticsProperties.ContentDescription !in n.config && SemanticsProperties.Text !in n.config && n.children.all(::bare)
        // Picks the first clickable node in breadth-first order, either bare (for a null
        // description) or described. Its OnClick action is invoked directly, with no touch event.
        nodes.first { SemanticsActions.OnClick in it.config && if (description == null) bare(it) else described(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.idle()
    }

    /**
     * The view model is scoped to the current back stack entry, so this returns the one belonging
     * to the destination shown now.
     */
    protected fun exploreViewModel() = ViewModelProvider(nav.currentBackStackEntry!!)[ExploreViewModel::class.java]

    /** A finger on the map's centre, moved by the given offsets in pixels, then lifted, as the touch screen delivers it. */
    protected fun finger(screen: ScreenNodes, vararg offsets: Pair<Float, Float>) {
        screen.idle()
        val mapView = views(screen).filterIsInstance<MapView>().single()
        // The map view's top-left corner in window coordinates, plus half its size, gives its
        // centre.
        val at = IntArray(2).also(mapView::getLocationInWindow)
        val (x, y) = at[0] + mapView.width / 2f to at[1] + mapView.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down at the centre, one move per offset, then up where the last offset left the finger.
        // With no offsets the finger lifts at the centre, so finger(screen) alone is a tap.
        val moves = listOf(MotionEvent.ACTION_DOWN to (0f to 0f)) + offsets.map { MotionEvent.ACTION_MOVE to it } +
            (MotionEvent.ACTION_UP to (offsets.lastOrNull() ?: (0f to 0f)))
        moves.forEachIndexed { i, (action, offset) ->
            mapView.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 30L * i, action, x + offset.first, y + offset.second, 0))
            screen.idle()
        }
    }

    /** The device at the given place, with the map following it (locate me). */
    protected fun followDeviceAt(screen: ScreenNodes, map: MapboxMap, latitude: Double, longitude: Double) {
        // Locate turns tracking on; two fixes at the place are then simulated, with an idle after
        // each.
        clickDescribed(screen, "Locate")
        val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager::class.java))
        repeat(2) {
            gps.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            screen.idle()
        }
        // Only the latitude is compared, within 0.001 degrees.
        screen.waitFor("the camera on the device") { Math.abs(map.cameraPosition.target.latitude - latitude) < 0.001 }
        assertTrue(exploreViewModel().uiState.value.isTrackingEnabled)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [StandInViewerPage::class])
class ExploreScreenTest : ExploreScreenBase() {
    private fun image(id: String, userId: String, latitude: Double, longitude: Double) {
        // The image bytes are empty; the sequence ids are the image id prefixed with seq and c.
        val image = LocalServer.Image(id, userId, latitude, longitude, System.currentTimeMillis(), ByteArray(0))
        local.server.sequences += LocalServer.Sequence("seq$id", "c$id", userId, null, System.currentTimeMillis() / 1000, mutableListOf(image), "")
    }

    /** A signed-up user, logged in, whose profile the app has loaded (as the homepage does after login). */
    private fun signIn(username: String, email: String) = runBlocking {
        // Registers the user, confirms the email with the nonce from the last mail the server sent
        // to that address, logs in, and loads the profile. Each step needs the one before it.
        val auth = AuthenticationControllerImpl
        assertTrue(auth.register(username, email, "$username-secret"))
        val link = Uri.parse(local.server.outbox.last { it.to == email }.link)
        auth.brisariaServerFacade.confirmEmailAfterSignUp(email, link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        assertTrue(auth.logIn(email, "$username-secret", RuntimeEnvironment.getApplication()) is AuthenticationController.LoginResult.Success)
        ProfileControllerImpl.loadProfileData(auth.accessToken.getAsAuthorizationString(), username, true)
    }

    /** Another user, signed up, whose images the viewer's page reports as taken by nora. */
    private fun nora(): String = runBlocking {
        // Registers another user and returns the id the server gave that account.
        assertTrue(AuthenticationControllerImpl.register("nora", "nora@example.com", "nora-secret"))
        local.server.account("nora@example.com")!!.id
    }

    /** A real tap (press and release) on the node showing text, for fields that open on a press. */
    private fun tap(screen: ScreenNodes, text: String) {
        screen.idle()
        // Finds the compose root whose tree holds an editable field with this text, then the
        // field's node in that root, and presses and releases at the node's centre in root
        // coordinates.
        val root = views(screen).filterIsInstance<ViewRootForTest>().first { r ->
            generateSequence(listOf(r.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
                .any { n -> n.config.getOrNull(SemanticsProperties.EditableText)?.text == text }
        }
        val node = generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }
            .flatten().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text }
        val center = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            root.view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, action, center.x, center.y, 0))
        }
        screen.idle()
    }

    /** The viewer's page finishes loading, as the phone's WebView does, and its stand-in plays what the app sent it; the
     * viewer then stands where it was moved. */
    private fun viewerMovedTo(screen: ScreenNodes): String {
        val viewer = views(screen).filterIsInstance<WebView>().single()
        shadowOf(viewer).webViewClient.onPageFinished(viewer, shadowOf(viewer).lastLoadedUrl)
        (shadowOf(viewer) as StandInViewerPage).play()
        screen.idle()
        // After that, the last loaded URL is the last javascript: URL the app gave the viewer, for
        // example javascript:mly.moveTo('900001');.
        return shadowOf(viewer).lastLoadedUrl
    }

    /** Opens an image through its link; the viewer's page then reports it. */
    private fun openImage(screen: ScreenNodes, imageId: String) {
        screen.idle()
        // Navigating by URI goes through the deep links of the explore routes.
        nav.navigate(Uri.parse("https://brisaria.com/photo/$imageId"))
        screen.idle()
        viewerMovedTo(screen)
    }

    @Test
    fun searchingAPlaceMovesTheMapThere() {
        val screen = explore()
        screen.click(text(R.string.explorer_addresses_search_placeholder))
        screen.type(text(R.string.explorer_addresses_search_placeholder), "Munich")
        screen.waitFor("the search results") { screen.has("Marienplatz, Munich") }
        screen.click("Marienplatz, Munich")

        // map() waits for the map to be ready; the camera target must be within 0.0001 degrees of
        // the result's place.
        val target = map(screen).cameraPosition.target
        assertEquals(48.1375, target.latitude, 0.0001)
        assertEquals(11.5755, target.longitude, 0.0001)
    }

    @Test
    fun anImageLinkOpensTheViewerOnThatImage() {
        image("900001", "42", 52.52, 13.41)
        val screen = explore()
        screen.idle()
        nav.navigate(Uri.parse("https://brisaria.com/map/im/900001"))
        screen.idle()

        val viewer = views(screen).filterIsInstance<WebView>().single()
        // The viewer loads the bundled browse page, and opening that asset shows it exists among
        // the app's assets.
        assertEquals("file:///android_asset/mjs/browse.html", shadowOf(viewer).lastLoadedUrl)
        RuntimeEnvironment.getApplication().assets.open("mjs/browse.html").close()
        // The app moves the viewer to the linked image through a javascript: URL.
        assertEquals("javascript:mly.moveTo('900001');", viewerMovedTo(screen))
        assertEquals(ExploreViewModel.ExploreMode.MAP_IMAGE_HYBRID, exploreViewModel().uiState.value.mode)
    }

    @Test
    fun theViewersReportsShowTheCreatorWhoseImageryOpensAndMoveTheMap() {
        val screen = explore()
        // The image is added after the screen is up and belongs to another registered user.
        image("900006", nora(), 48.8584, 2.2945)
        openImage(screen, "900006")

        val target = map(screen).cameraPosition.target
        assertEquals(48.8584, target.latitude, 0.0001)
        assertEquals(2.2945, target.longitude, 0.0001)
        // Tapping the creator line passes that user's username to usersOpened.
        screen.click(RuntimeEnvironment.getApplication().getString(R.string.explorer_image_taken_by, "nora"))
        assertEquals(listOf("nora"), usersOpened)
    }

    @Test
    fun theAttributionLabelOpensTheMapDataDialog() {
        val screen = explore()
        clickDescribed(screen, "Map attribution label")
        assertTrue(screen.has(text(R.string.map_attribution_dialog_title)))
        screen.click(text(R.string.ok))
        assertTrue(!screen.has(text(R.string.map_attribution_dialog_title)))
    }

    @Test
    fun oneUsersImageryIsHighlightedByTheirIdOnTheMap() {
        val screen = explore()
        screen.idle()
        // Opens the user view for id 42 at a given position, then the user filter.
        nav.navigateToExploreUser("42", "nora", BrisariaLatLng(52.52f, 13.41f))
        screen.idle()
        clickDescribed(screen, "Filter by user")
        assertTrue(screen.has("nora") && screen.has(text(R.string.explorer_user_filter_all_imagery)))

        val map = map(screen)
        // The layer ids end in the user id after image and line. Both layer filters mention
        // creator_id and 42, and the camera sits at the given latitude.
        screen.waitFor("the user's layers") { map.style!!.layers.any { it.id == "brisaria-user-highlighted-sequences-image42" } }
        val userLayers = map.style!!.layers.filter { it.id.startsWith("brisaria-user-highlighted-sequences") }
        assertEquals(listOf("brisaria-user-highlighted-sequences-image42", "brisaria-user-highlighted-sequences-line42"), userLayers.map { it.id })
        assertTrue(userLayers.all { "creator_id" in it.filter.toString() && "42" in it.filter.toString() })
        assertEquals(52.52, map.cameraPosition.target.latitude, 0.001)
    }

    @Test
    fun turningAllImageryOffLeavesOnlyTheUsersImagery() {
        val screen = explore()
        screen.idle()
        nav.navigateToExploreUser("42", "nora", BrisariaLatLng(52.52f, 13.41f))
        val map = map(screen)
        // The general imagery layer is waited for before it is turned off.
        screen.waitFor("all imagery") { map.style!!.getLayer("brisaria-image") != null }
        clickDescribed(screen, "Filter by user")
        screen.click(text(R.string.explorer_user_filter_all_imagery))
        screen.waitFor("all imagery gone") { map.style!!.getLayer("brisaria-image") == null }
        screen.idle()

        // There are two filters: the user's stays on, and all imagery is off.
        assertEquals(listOf(true, false), exploreViewModel().uiState.value.userFilters.map { it.isEnabled })
        assertTrue(map.style!!.getLayer("brisaria-image") == null && map.style!!.getLayer("brisaria-user-highlighted-sequences-image42") != null)
    }

    @Test
    fun choosingAMapStyleInTheSheetLoadsIt() {
        val screen = explore()
        clickDescribed(screen, "Change Map Style")
        screen.waitFor("the styles from the server") { screen.has("Satellite") }
        screen.click("Satellite")
        val map = map(screen)
        // The loaded style's URI must end with the satellite style's JSON path.
        screen.waitFor("the satellite style") { map.style?.uri?.endsWith("/map_styles/brisaria_satellite.json") == true }
    }

    @Test
    fun colourByAgeRedrawsTheImageryByAge() {
        val screen = explore()
        val map = map(screen)
        screen.waitFor("the imagery") { map.style!!.getLayer("brisaria-image") != null }
        clickDescribed(screen, "Color by age")
        // Colouring by age swaps the plain imagery layer for a layer coloured by age.
        screen.waitFor("the imagery by age") { map.style!!.getLayer("brisaria-imagecolor_by_age_0_year_layer_id") != null }
        assertTrue(map.style!!.getLayer("brisaria-image") == null)
    }

    @Test
    fun anImageOpenedFromACaptureIsSharedAsItsLink() {
        image("900005", "42", 52.52, 13.41)
        val screen = explore()
        screen.idle()
        // The capture view opens on capture 900005, and the viewer is moved to that image.
        nav.navigateToExploreCapture(900005L, "nora", com.mapbox.mapboxsdk.geometry.LatLng(52.52, 13.41))
        screen.idle()
        assertEquals("javascript:mly.moveTo('900005');", viewerMovedTo(screen))
        // A null description clicks the bare icon.
        clickDescribed(screen, null)
        screen.click(text(R.string.explore_captures_share))

        // Sharing starts a chooser; the intent it wraps carries the text, which must end with the
        // image's map link.
        val chooser = shadowOf(screen.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.endsWith("/map/im/900005"))
    }

    @Test
    fun locateMeFollowsTheDevicesPosition() {
        val screen = explore()
        val map = map(screen)
        clickDescribed(screen, "Locate")
        assertTrue(exploreViewModel().uiState.value.isTrackingEnabled)
        val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager::class.java))
        // The same two fixes as in followDeviceAt, done inline after checking that tracking is on.
        repeat(2) {
            gps.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 45.4642; longitude = 9.19; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            screen.idle()
        }
        screen.waitFor("the camera on the device") { Math.abs(map.cameraPosition.target.latitude - 45.4642) < 0.001 }
    }

    @Test
    fun reportingAnImageReachesTheServer() {
        val screen = explore()
        signIn("rita", "rita@example.com")
        image("900002", nora(), 52.52, 13.41)
        openImage(screen, "900002")
        clickDescribed(screen, null)
        screen.click(text(R.string.image_viewer_report_image))
        tap(screen, text(R.string.report_image_resaon_selector_placeholder))
        screen.click(text(R.string.report_image_reason_privacy))
        screen.type(text(R.string.report_image_feedback_label), "A face is visible")
        screen.click(text(R.string.submit))
        screen.waitFor("the report") { local.server.reports.isNotEmpty() }

        // The server records the image id, the reason and the feedback text.
        assertEquals(Triple("900002", "privacy", "A face is visible"), local.server.reports.single())
        screen.waitFor("the thanks") { text(R.string.report_image_success_message) in snackbars }
    }

    @Test
    fun reportingWithoutAConnectionShowsTheError() {
        val screen = explore()
        signIn("rita", "rita@example.com")
        image("900004", nora(), 52.52, 13.41)
        openImage(screen, "900004")
        clickDescribed(screen, null)
        screen.click(text(R.string.image_viewer_report_image))
        tap(screen, text(R.string.report_image_resaon_selector_placeholder))
        screen.click(text(R.string.report_image_reason_privacy))
        // With the local server stopped, Submit fails, so the snackbar shows the no-network text
        // and no report is kept.
        LocalServer.stop()
        screen.click(text(R.string.submit))

        screen.waitFor("the error") { text(R.string.notification_upload_nonetwork_text) in snackbars }
        assertTrue(local.server.reports.isEmpty())
    }

    @Test
    fun aSearchWithoutMatchesSaysSo() {
        val screen = explore()
        screen.click(text(R.string.explorer_addresses_search_placeholder))
        screen.type(text(R.string.explorer_addresses_search_placeholder), "Atlantis")
        screen.waitFor("the answer") { screen.has(text(R.string.explorer_addresses_search_no_results_info)) }
        // The view model holds an empty result list.
        assertEquals(emptyList<Any>(), exploreViewModel().uiState.value.searchResults)
    }

    @Test
    fun aTapWhereNoImageIsStopsFollowingAndOpensNothing() {
        val screen = explore()
        followDeviceAt(screen, map(screen), 45.4642, 9.19)
        // finger with no offsets is a tap at the map's centre. With no image there, tracking
        // stops, no image key is set, and the mode is the full-screen map.
        finger(screen)

        val state = exploreViewModel().uiState.value
        assertTrue(!state.isTrackingEnabled && state.imageKey == null)
        assertEquals(ExploreViewModel.ExploreMode.MAP_FULL_SCREEN, state.mode)
    }

    @Test
    fun aPositionThatComesBeforeItsImageKeyIsReportedOnceWithThatKey() {
        val reports = mutableListOf<Pair<String?, LatLng>>()
        // The callback gets a key, a position and a third value, and records the key and the
        // position.
        val viewer = ImageInteractionHandler { key, latLng, _ -> reports += key to latLng }
        viewer.updateImageKey("a")
        viewer.updateImageLatLng(LatLng(52.52, 13.40), 0f)
        viewer.updateImageLatLng(LatLng(52.53, 13.41), 0f)
        viewer.updateImageKey("b")
        // Expected trace: setting a reports nothing; the first position is reported with a; the
        // second position is held; setting b reports that held position with b, once.
        assertEquals(listOf("a" to LatLng(52.52, 13.40), "b" to LatLng(52.53, 13.41)), reports)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ExploreMapBrowseTest : ExploreScreenBase() {
    @Test
    fun draggingTheMapStopsFollowingTheDeviceWhosePlaceIsSavedAndTheMapStaysWhereMoved() {
        val screen = explore()
        val map = map(screen)
        // The map follows the device at the given place before the drag.
        followDeviceAt(screen, map, 48.2082, 16.3738)
        // The finger goes up: the map shows what lies south of the device.
        finger(screen, 0f to -30f, 0f to -130f, 0f to -230f)

        assertTrue(!exploreViewModel().uiState.value.isTrackingEnabled)
        // What was saved is the device's place, not the camera target after the drag.
        val saved = MapControllerFactory.mapController.getLastKnownLocation()!!
        assertEquals(48.2082 to 16.3738, saved.latitude to saved.longitude)
        val target = map.cameraPosition.target
        // Dragging up moves the target south by more than 0.001 degrees, while the longitude stays
        // within 0.0001 degrees.
        assertTrue(target.latitude < 48.2082 - 0.001 && Math.abs(target.longitude - 16.3738) < 0.0001)
        screen.idle()
        // After another idle the target has not moved, so nothing snaps the camera back to the
        // device.
        assertEquals(target, map.cameraPosition.target)
    }
}

/** The viewer as the app hosts it from its start, its page played by the stand-in: one's own image, opened by its link,
 * shows who took it and when, and its menu deletes it from the server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [StandInViewerPage::class])
class ExploreViewerTest : ExploreScreenBase() {
    @Test
    fun onesOwnImageShowsItsCreatorAndDateAndItsMenuDeletesIt() {
        val device = Device.start()
        device.screen.click("Skip")
        runBlocking { assertTrue(AuthenticationControllerImpl.register("ana", "ana@example.com", "ana-secret-1")) }
        // Opens the link from the last mail sent, which confirms the account, before logging in.
        device.open(local.server.outbox.last().link).settle()
        device.screen.type("Email", "ana@example.com")
        device.screen.type("Password", "ana-secret-1")
        device.screen.click("Log in")
        val id = local.server.account("ana@example.com")!!.id
        // The time at which the image was taken, in milliseconds; the sequence stores it in
        // seconds, as taken / 1000.
        val taken = 1_700_000_000_000L
        // The sequence is added after login under the new account's id, so the image is the user's
        // own.
        local.server.sequences += LocalServer.Sequence("s1", "c1", id, null, taken / 1000, mutableListOf(LocalServer.Image("900003", id, 52.52, 13.41, taken, ByteArray(0))), "UNSET")
        device.settle().open("https://brisaria.com/photo/900003").settle()
        assertTrue(device.screen.has("Taken by ana") && device.screen.has(formatDate(taken)))

        // A null description clicks the bare icon.
        clickDescribed(device.screen, null)
        device.screen.click(text(R.string.image_viewer_delete_image))
        device.screen.click(text(R.string.capture_delete_dialog_delete_button))
        // Deleting from the menu must leave the server with no sequences.
        device.screen.waitFor("the deletion") { local.server.sequences.isEmpty() }
        device.screen.waitFor("the message") { device.screen.has(text(R.string.image_remote_delete_message)) }
    }
}
