/*
 * Tests for blocking a searched address and removing it again. searchAndAdd runs a place search
 * through AddBlockedAddressViewModel against the local server and picks a result by exact name. It
 * then hosts AddBlockedAddressScreen and clicks Add, and reports whether the screen's back
 * callback fired. The tests check the controller's blockedAddresses flow and isInBlockedRange
 * before and after. Removal goes through the selection route's remove icon and the Delete
 * confirmation; clickDescribed extends ScreenNodes to click such icons, which have no text.
 */
package app.brisaria.android.presentation.blockedaddress

import android.location.Location
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.model.blockedaddress.BlockedAddressImpl
import org.robolectric.RuntimeEnvironment
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import localserver.LocalServerRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Clicks the node described (for images) by [description], or the nearest clickable around it. */
internal fun ScreenNodes.clickDescribed(description: String) {
    // first() throws if no node carries the description, ending the test there.
    val hit = all().first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    // The description may sit on an inner image node, so this walks up the parents to the nearest
    // one with a click action.
    generateSequence(hit) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BlockedAddressesTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Holds the blocked address's coordinates, which must test as inside the blocked range.
     */
    private val alexanderplatz = Location("test").apply { latitude = 52.5221; longitude = 13.4125 }
    /**
     * Differs only in latitude, by 0.0079 degrees, about 880 m north, so this point must fall
     * outside the range.
     */
    private val farAway = Location("test").apply { latitude = 52.53; longitude = 13.4125 }

    /** Searches the local server's places for [query]; picks the address [pick] and adds it on the screen. */
    private fun searchAndAdd(query: String, pick: String?): Boolean {
        var back = false
        val viewModel = AddBlockedAddressViewModel(RuntimeEnvironment.getApplication())
        viewModel.searchForLocation(query)
        // The empty screen serves only for waitFor, which turns the main looper while the search
        // result arrives.
        ScreenNodes {}.waitFor("the search results") { viewModel.searchedLocations.value != null }
        // Returns false when the results hold no entry named pick, or more than one.
        val found = viewModel.searchedLocations.value!!.singleOrNull { it.name == pick } ?: return false
        viewModel.setBlockedAddress(BlockedAddressImpl(found))
        val screen = ScreenNodes { AddBlockedAddressScreen(viewModel) { back = true } }
        screen.waitFor("the picked address") { screen.has(pick!!) }
        screen.click("Add")
        // back is true only if the screen called its callback during the Add click, which the
        // tests take as the address being added.
        return back
    }

    @Test
    fun anAddressFoundBySearchIsBlockedUntilRemoved() {
        startTheApp()
        assertTrue(searchAndAdd("Alexander", "Alexanderplatz, Berlin"))
        val controller = BlockedAddressesControllerImpl
        // Adding finishes in the background, so the range checks wait until the controller's list
        // is non-empty.
        ScreenNodes {}.waitFor("the blocked address") { controller.blockedAddresses.value.isNotEmpty() }
        assertTrue(controller.isInBlockedRange(alexanderplatz))
        assertFalse(controller.isInBlockedRange(farAway))

        val list = ScreenNodes { BlockedAddressesSelectionRoute({}, {}) }
        assertTrue(list.has("Alexanderplatz, Berlin"))
        list.clickDescribed("Remove blocked address button")
        list.click("Delete")
        list.waitFor("the removal") { controller.blockedAddresses.value.isEmpty() }
        assertFalse(controller.isInBlockedRange(alexanderplatz))
    }

    @Test
    fun aCityIsNoAddressAndCannotBeBlocked() {
        startTheApp()
        // searchAndAdd returns false whether no single result is named so or Add does not call
        // back; the range check then confirms nothing is blocked at the city's coordinates.
        assertFalse(searchAndAdd("Munich", "Munich"))
        assertFalse(BlockedAddressesControllerImpl.isInBlockedRange(Location("test").apply { latitude = 48.15; longitude = 11.54 }))
    }
}
