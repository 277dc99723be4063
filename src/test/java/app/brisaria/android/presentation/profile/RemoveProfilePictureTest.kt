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
class RemoveProfilePictureTest {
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
    fun removingThePictureTakesItOffTheServer() {
        val screen = editScreen()
        runBlocking {
            val photo = Base64.encodeToString(ByteArray(64) { it.toByte() }, 0)
            assert(ProfileControllerImpl.updateProfilePicture(photo) is ProfileController.ProfileResponse.Success)
        }
        assertNotNull(local.server.account("lena@example.com")!!.photoId)

        // What tapping the avatar does: open the picture sheet.
        ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java].show()
        screen.waitFor("the sheet") { screen.has("Remove photo") }
        screen.click("Remove photo")
        screen.waitFor("the removal") { "Profile photo removed" in snacks }

        assertNull(local.server.account("lena@example.com")!!.photoId)
        assertNull(ProfileControllerImpl.profileFlow.value!!.avatarURL)
    }
}
