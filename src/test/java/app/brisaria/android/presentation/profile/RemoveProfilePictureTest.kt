package app.brisaria.android.presentation.profile

import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RemoveProfilePictureTest : EditProfileScreenBase() {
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
