package app.brisaria.android.presentation.profile

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.profile.edit.EditProfileRoute
import app.brisaria.android.presentation.profile.edit.EditProfileViewModel
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureViewModel
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChangeEmailTest {
    @get:Rule
    val local = LocalServerRule()
    private val snacks = mutableListOf<String>()

    /** The signed-in user's profile loaded from the server, shown on the edit screen. */
    private fun editScreen(): ScreenNodes {
        signedIn(local.server, "lena", "lena@example.com", "lena-secret")
        runBlocking { ProfileControllerImpl.loadProfileData(AuthenticationControllerImpl.accessToken.value, "lena", true) }
        val screen = ScreenNodes { EditProfileRoute({}, {}, { snacks += it }, EditProfileViewModel(RuntimeEnvironment.getApplication())) }
        screen.waitFor("the profile") { screen.has("lena") }
        return screen
    }

    @Test
    fun aNewEmailCountsOnceItsLinkIsOpened() {
        val screen = editScreen()
        screen.click("Email")
        screen.type("Letters and numbers only", "lena.new@example.com")
        screen.click("Save")
        screen.waitFor("the open-email dialog") { screen.has("Confirm your new email") }
        val link = Uri.parse(local.server.outbox.last { it.to == "lena.new@example.com" }.link)
        assertEquals("lena@example.com", local.server.account("lena@example.com")?.email)

        // The link's handler (the homepage) hands its nonce to the profile controller.
        runBlocking { ProfileControllerImpl.verifyUpdatedEmail(link.getQueryParameter("nonce")!!) }
        assertNotNull(local.server.account("lena.new@example.com"))
        assertNull(local.server.account("lena@example.com"))
    }
}
