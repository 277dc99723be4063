package app.brisaria.android.presentation.explore

import android.Manifest
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import com.brisaria.app.R
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ExploreScreenTest {
    @get:Rule
    val local = LocalServerRule()
    private val snackbars = mutableListOf<String>()
    private lateinit var nav: NavHostController
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The explore routes in a nav host, as the app's nav host joins them. */
    private fun explore(): ScreenNodes {
        startTheApp()
        // As on a device where the user allowed location: the map's location component is activated, and with it camera moves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return ScreenNodes {
            nav = rememberNavController()
            NavHost(nav, EXPLORE_ROUTE) {
                exploreScreen({}, { snackbars += it }, {}, {})
                exploreCaptureScreen({}, { snackbars += it }, {}, {})
                exploreUserScreen({}, { snackbars += it }, {}, {})
            }
        }
    }

    private fun views(screen: ScreenNodes): List<View> = generateSequence(listOf(screen.activity.window.decorView)) { level ->
        level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
    }.flatten().toList()

    private fun map(screen: ScreenNodes): MapboxMap {
        var map: MapboxMap? = null
        views(screen).filterIsInstance<MapView>().first().getMapAsync { map = it }
        screen.waitFor("the map") { map?.style != null }
        return map!!
    }

    /** Clicks the node described so (icons have no text). */
    private fun clickDescribed(screen: ScreenNodes, description: String?) {
        screen.idle()
        val nodes = views(screen).filterIsInstance<ViewRootForTest>().flatMap { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
        }
        fun described(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true || n.children.any(::described)
        fun bare(n: SemanticsNode): Boolean = SemanticsProperties.ContentDescription !in n.config && SemanticsProperties.Text !in n.config && n.children.all(::bare)
        nodes.first { SemanticsActions.OnClick in it.config && if (description == null) bare(it) else described(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.idle()
    }

    private fun image(id: String, userId: String, latitude: Double, longitude: Double) {
        val image = LocalServer.Image(id, userId, latitude, longitude, System.currentTimeMillis() / 1000, ByteArray(0))
        local.server.sequences += LocalServer.Sequence("seq$id", "c$id", userId, null, System.currentTimeMillis() / 1000, mutableListOf(image), "")
    }

    private fun exploreViewModel() = ViewModelProvider(nav.currentBackStackEntry!!)[ExploreViewModel::class.java]

    @Test
    fun searchingAPlaceMovesTheMapThere() {
        val screen = explore()
        screen.click(text(R.string.explorer_addresses_search_placeholder))
        screen.type(text(R.string.explorer_addresses_search_placeholder), "Munich")
        screen.waitFor("the search results") { screen.has("Marienplatz, Munich") }
        screen.click("Marienplatz, Munich")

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
        assertTrue(shadowOf(viewer).lastLoadData.data.contains("Image 900001"))
        assertEquals(ExploreViewModel.ExploreMode.MAP_IMAGE_HYBRID, exploreViewModel().uiState.value.mode)
    }

    @Test
    fun theAttributionLabelOpensTheMapDataDialog() {
        val screen = explore()
        clickDescribed(screen, "Map attribution label")
        assertTrue(screen.has(text(R.string.map_attribution_dialog_title)))
        screen.click(text(R.string.ok))
        assertTrue(!screen.has(text(R.string.map_attribution_dialog_title)))
    }
}
