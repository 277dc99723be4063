/*
 * Checks that choosing an organization in settings makes it the active one wherever the app keeps
 * it. The test signs a user in on the local server, adds them as a member of the server's first
 * organization, and composes BrisariaNavHost at the homepage alongside a MainViewModel. Once
 * OrganizationControllerImpl lists the team, it opens settings, taps Organization and then the
 * team's name. It then checks the controller's active organization, the stored preference, the
 * radio mark on screen, the upload key of the current map organization, and the name shown in
 * settings after going back.
 */
package app.brisaria.android.presentation.organization

import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.preference.PreferenceManager
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.presentation.MainViewModel
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import app.brisaria.android.presentation.settings.compose.navigateToSettings
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class OrganizationSelectionTest {
    @get:Rule
    val local = LocalServerRule()

    /** The member's organizations come at login (the activity's MainViewModel fetches them); settings opens the list. */
    @Test
    fun aMemberChoosesTheOrganizationInTheSettingsAndItBecomesTheActiveOne() {
        val team = local.server.organizations.first()
        signedIn(local.server, "ines", "ines@example.com", "ines-secret")
        // Membership is added after sign-in but before the nav host composes, so the fetch started
        // below already sees it.
        local.server.addMember("ines@example.com", team)
        // The cast expects sign-in to have left a Ready resource holding a user; anything else
        // throws here.
        val user = (AuthenticationControllerImpl.currentUserFlow.value as Resource.Ready<User?>).data!!
        lateinit var nav: NavHostController
        val screen = ScreenNodes {
            // The view model is created only for its side effect; its value is not kept.
            viewModel<MainViewModel>()
            nav = rememberNavController()
            BrisariaNavHost({ _, _, _ -> }, Modifier, "homepage_route", user, nav)
        }
        screen.waitFor("the organizations") { OrganizationControllerImpl.organizationsList.value.any { it.key == team.id } }
        nav.navigateToSettings()
        screen.click("Organization")
        screen.waitFor("the list") { nav.currentDestination?.route == "organization_selection_route" && screen.has(team.name) }

        screen.click(team.name)
        screen.waitFor("the choice") { OrganizationControllerImpl.activeOrganization.value?.key == team.id }
        assertEquals(team.id, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getString("pref_key_active_organization_id", null))
        // With described texts, each node also lists its description. From the team's name onward,
        // the first entry mentioning "Radio" must be the selected one; for example, [team name,
        // "[Radio list item selected]"] passes.
        screen.waitFor("the mark") { screen.texts(described = true).dropWhile { it != team.name }.first { "Radio" in it } == "[Radio list item selected]" }
        assertEquals(team.id, OrganizationControllerImpl.currentMapOrg.orgKeyForUpload)
        // Returns from the list to settings, which must now show the chosen team's name.
        nav.popBackStack()
        screen.waitFor("the settings") { nav.currentDestination?.route == "settings_route" }
        assertTrue(screen.has(team.name))
    }
}
