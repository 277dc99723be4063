package app.brisaria.android.presentation.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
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
import org.robolectric.Shadows.shadowOf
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

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class TakeProfilePictureTest : EditProfileScreenBase() {
    @Test
    fun aPhotoTakenWithTheCameraBecomesThePictureOnTheServer() {
        val screen = editScreen()
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java].show()
        screen.waitFor("the sheet") { screen.has("Take a photo") }
        screen.click("Take a photo")
        screen.idle()

        // What the phone's camera app does: write the photo where it was asked to, then answer.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        val photo = screen.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            .listFiles { file -> file.name.startsWith("profile_image") }!!.single()
        photo.writeBytes(ByteArray(64) { 7 })
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        screen.waitFor("the update") { local.server.account("lena@example.com")!!.photoId != null }
        screen.waitFor("the message") { "Profile photo updated" in snacks }
    }
}
