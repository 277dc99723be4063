/*
 * Map and organization tests of the camera screen in landscape, built on CameraScreenBase with
 * StandInOrientationProvider as a shadow. The first test opens the full-screen map and feeds GPS
 * fixes with a bearing until the map follows the course. It then turns on colour-by-age and the
 * compass, and checks the style layers, the camera mode and the stored preferences. The second
 * test overrides goToTheHomepage so that a signed-in member of the server's organization starts
 * the app. That member picks the organization from the camera's sheet, and the test checks the
 * controller's choice and the stored preference.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.preference.PreferenceManager
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.presentation.Device
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.common.orientation.StandInOrientationProvider
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The camera's map and its organization sheet, in landscape; each job in a class (a fresh JVM) of its own. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [StandInOrientationProvider::class])
class CameraMapTogglesTest : CameraScreenBase() {
    @Test
    fun theFullScreenMapsButtonsColourItByAgeAndTurnItNorthUpAndAreKept() {
        openTheCameraWithSensors()
        holdInLandscape()
        tapLaidOut("map clickable overlay")
        // The map's buttons show only after the overlay tap opens the full-screen map, so the test
        // polls for their description.
        device.screen.waitFor("the full-screen map's buttons") { described("Color by age").isNotEmpty() }
        lateinit var map: MapboxMap
        // The callback assigns map; it is read only inside the lambdas that follow.
        views().filterIsInstance<MapView>().single().getMapAsync { map = it }
        // The map follows the course: heading east.
        device.screen.waitFor("the map to follow the course") { fix(48.2082, 16.3738, bearing = 90f); map.cameraPosition.bearing == 90.0 }
        // Counts the style layers whose id contains color_by_age; there must be none before the
        // toggle.
        val ageLayers = { map.style!!.layers.count { "color_by_age" in it.id } }
        assertEquals(0, ageLayers())

        tap("Color by age")
        device.screen.waitFor("the lines coloured by age") { ageLayers() > 0 }
        tapLaidOut("compass button")
        // In TRACKING_GPS_NORTH the camera tracks the location with north up, which is why the
        // bearing then reads exactly 0.
        device.screen.waitFor("north up") { map.locationComponent.cameraMode == CameraMode.TRACKING_GPS_NORTH }

        assertEquals(0.0, map.cameraPosition.bearing, 0.0)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("pref_mly_key_camera_color_by_age", false))
        assertTrue(prefs.getBoolean("pref_mly_key_camera_map_north_mode", false))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [StandInOrientationProvider::class])
class CameraOrganizationTest : CameraScreenBase() {
    /**
     * Lazy, so the organization list is read only after the LocalServerRule has started the
     * server.
     */
    private val team by lazy { local.server.organizations.first() }

    /** A member of the local server's organization, signed in: the app fetches the organizations as it starts. */
    override fun goToTheHomepage() {
        signedIn(local.server, "ines", "ines@example.com", "ines-secret")
        // Membership is added before Device.start, so the fetch the app makes as it starts already
        // sees ines in the organization.
        local.server.addMember("ines@example.com", team)
        device = Device.start()
        device.screen.click("Skip")
        device.settle()
        // The camera's hint depends on the fetched list, so the camera tests begin only once the
        // controller holds the team's id.
        device.screen.waitFor("the organizations") { OrganizationControllerImpl.organizationsList.value.any { it.key == team.id } }
    }

    @Test
    fun theOrganizationChosenFromTheCameraIsTheOneTheNextUploadUses() {
        openTheCameraWithSensors()
        holdInLandscape()
        device.screen.waitFor("the organization hint") { device.screen.has("You are capturing for") }
        device.screen.click("Change")
        device.screen.waitFor("the organizations") { device.screen.has("Capture for") && device.screen.has(team.name) }
        device.screen.click(team.name)

        device.screen.waitFor("the choice") { OrganizationControllerImpl.activeOrganization.value?.key == team.id }
        // The pick must reach the key that the next upload uses, not only the active organization.
        assertEquals(team.id, OrganizationControllerImpl.currentMapOrg.orgKeyForUpload)
        assertEquals(team.id, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_active_organization_id", null))
    }
}
