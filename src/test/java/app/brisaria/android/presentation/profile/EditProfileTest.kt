/*
 * Covers saving profile edits to the local server through the edit-profile screen.
 * EditProfileScreenBase signs a user in, loads the profile into ProfileControllerImpl, and
 * composes EditProfileRoute while collecting snackbar messages in a list. Each test class opens
 * one field, sets a value, saves, and waits until both the server account and the screen show the
 * new value.
 */
package app.brisaria.android.presentation.profile

import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.profile.edit.EditProfileRoute
import app.brisaria.android.presentation.profile.edit.EditProfileViewModel
import app.brisaria.android.presentation.profile.edit.description.EditUserDescriptionViewModel
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The signed-in user's edit-profile screen; each job runs in a class (a fresh JVM) of its own, as the app's
 * singletons keep the user of an earlier test. */
abstract class EditProfileScreenBase {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Every message the route reports through its snackbar callback, in order; tests wait on
     * entries here rather than on the UI.
     */
    protected val snacks = mutableListOf<String>()

    /** The signed-in user's profile loaded from the server, shown on the edit screen. */
    protected fun editScreen(): ScreenNodes {
        signedIn(local.server, "lena", "lena@example.com", "lena-secret")
        // Loads the profile before composing, using the access token from the sign-in just made.
        runBlocking { ProfileControllerImpl.loadProfileData(AuthenticationControllerImpl.accessToken.value, "lena", true) }
        // The first two callbacks do nothing and the third appends to snacks; the view model is
        // built directly from the application.
        val screen = ScreenNodes { EditProfileRoute({}, {}, { snacks += it }, EditProfileViewModel(RuntimeEnvironment.getApplication())) }
        // Returns only once the username is on screen, so every test starts from a loaded profile.
        screen.waitFor("the profile") { screen.has("lena") }
        return screen
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EditProfileTest : EditProfileScreenBase() {
    @Test
    fun aNewUsernameIsSavedOnTheServer() {
        val screen = editScreen()
        screen.click("Username")
        // Types into the field found by that label text.
        screen.type("Letters and numbers only", "lena_maps")
        screen.click("Save")
        // The snack marks the end of the save; only after it does the test read the server account
        // directly.
        screen.waitFor("the update") { "Username updated" in snacks }

        assertEquals("lena_maps", local.server.account("lena@example.com")!!.username)
        screen.waitFor("the new name on the screen") { screen.has("lena_maps") }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EditDescriptionTest : EditProfileScreenBase() {
    @Test
    fun aNewDescriptionIsSavedOnTheServer() {
        val screen = editScreen()
        screen.click("Tell others about yourself")
        // Sets the description through the activity-scoped view model that the opened editor
        // shares, instead of typing into a field.
        ViewModelProvider(screen.activity)[EditUserDescriptionViewModel::class.java].updateDescription("Mapping the coast")
        screen.click("Save")
        screen.waitFor("the update") { local.server.account("lena@example.com")!!.description == "Mapping the coast" }

        screen.waitFor("the new description on the screen") { screen.has("Mapping the coast") }
    }
}
