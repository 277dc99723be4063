/*
 * Checks the leaderboard screen against the local server. Two registered accounts each get one
 * sequence seeded at a different place, the screen is composed in a bare nav host, and its view
 * model is read from the back stack entry. The weekly ranking must order the accounts by image
 * count. A place search then narrows the ranking to the account whose images lie at the chosen
 * place, sets the displayed region, and sends a request naming that place.
 */
package app.brisaria.android.presentation.leaderboard

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.domain.model.leaderboard.Period
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h1200dp")
class LeaderboardScreenTest {
    @get:Rule
    val local = LocalServerRule()
    private lateinit var nav: NavHostController

    /** A user who uploaded one sequence of images at a place, as the server keeps it. */
    private fun uploader(name: String, images: Int, latitude: Double, longitude: Double) {
        runBlocking { app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl.register(name, "$name@example.com", "secret-pw") }
        val account = local.server.account("$name@example.com")!!
        local.server.sequences += LocalServer.Sequence("s-$name", "c-$name", account.id, null, System.currentTimeMillis() / 1000,
            MutableList(images) { LocalServer.Image("$name-$it", account.id, latitude, longitude, System.currentTimeMillis(), ByteArray(0)) }, "UNSET")
    }

    @Test
    fun theLeaderboardRanksUploadersAndNarrowsToASearchedPlace() {
        startTheApp()
        uploader("berta", 5, 52.52, 13.40)
        uploader("pierre", 3, 48.86, 2.35)
        val screen = ScreenNodes {
            nav = rememberNavController()
            NavHost(nav, startDestination = "leaderboard_route") { leaderboardScreen({}, {}) }
        }
        screen.waitFor("the ranking") { screen.has("berta") && screen.has("pierre") }
        // The view model is taken from the current back stack entry, so it is the instance the
        // screen shows.
        val viewModel = ViewModelProvider(nav.currentBackStackEntry!!)[LeaderboardViewModel::class.java]
        // Five images outrank three, so both the names and the counts come in that order.
        assertEquals(listOf("berta", "pierre"), viewModel.uiState.value.leaderboard[Period.WEEK]!!.map { it.name })
        assertEquals(listOf(5, 3), viewModel.uiState.value.leaderboard[Period.WEEK]!!.map { it.count })

        viewModel.search("Paris")
        screen.waitFor("the search results") { viewModel.uiState.value.searchResults?.isNotEmpty() == true }
        // The first result named exactly Paris is chosen. After that, only the uploader at 48.86,
        // 2.35 may remain on screen.
        viewModel.selectSearchResult(viewModel.uiState.value.searchResults!!.first { it.name == "Paris" })
        screen.waitFor("Paris alone") { !screen.has("berta") && screen.has("pierre") }
        assertEquals("Paris", viewModel.uiState.value.displayRegion)
        // At least one request body must carry the place's key.
        assertFalse(local.server.requests.none { "city_paris" in it.body })
    }
}
