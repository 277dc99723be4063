/*
 * Covers the profile picture sheet on the edit-profile screen: removing the picture, taking one
 * with the camera, picking one from the gallery, and a pick the media provider cannot resolve.
 * Each class starts from EditProfileScreenBase and opens the sheet through the activity-scoped
 * EditProfilePictureViewModel. Robolectric shadows play the phone's side: granted permissions,
 * started activities answered with receiveResult, and a ContentProvider registered under the
 * MediaStore authority. Outcomes are read from the server account's photoId and from the snackbar
 * messages the base collects.
 */
package app.brisaria.android.presentation.profile

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureViewModel
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RemoveProfilePictureTest : EditProfileScreenBase() {
    @Test
    fun removingThePictureTakesItOffTheServer() {
        val screen = editScreen()
        runBlocking {
            // 64 bytes counting 0 to 63, not a real image, encoded with Base64 flag 0; the update
            // must succeed for the test to go on.
            val photo = Base64.encodeToString(ByteArray(64) { it.toByte() }, 0)
            assert(ProfileControllerImpl.updateProfilePicture(photo) is ProfileController.ProfileResponse.Success)
        }
        // A photo is on the server before removal, so the null check later shows a change.
        assertNotNull(local.server.account("lena@example.com")!!.photoId)

        // What tapping the avatar does: open the picture sheet.
        ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java].show()
        screen.waitFor("the sheet") { screen.has("Remove photo") }
        screen.click("Remove photo")
        screen.waitFor("the removal") { "Profile photo removed" in snacks }

        assertNull(local.server.account("lena@example.com")!!.photoId)
        // The local profile drops its avatar URL as well, not only the server.
        assertNull(ProfileControllerImpl.profileFlow.value!!.avatarURL)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class TakeProfilePictureTest : EditProfileScreenBase() {
    @Test
    fun aPhotoTakenWithTheCameraBecomesThePictureOnTheServer() {
        val screen = editScreen()
        // Grants the camera permission up front, so the camera option can open the camera without
        // a permission prompt.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java].show()
        screen.waitFor("the sheet") { screen.has("Take a photo") }
        screen.click("Take a photo")
        // Lets the click start the camera activity before the request is read.
        screen.idle()

        // What the phone's camera app does: write the photo where it was asked to, then answer.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        // The screen has already created exactly one file whose name starts with profile_image in
        // the app's pictures folder; single() fails if there are none or several.
        val photo = screen.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            .listFiles { file -> file.name.startsWith("profile_image") }!!.single()
        // 64 bytes of 7 stand for the photo the camera would write.
        photo.writeBytes(ByteArray(64) { 7 })
        // Answers with RESULT_OK and an empty Intent, so the photo can come only from the file
        // written above.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        screen.waitFor("the update") { local.server.account("lena@example.com")!!.photoId != null }
        screen.waitFor("the message") { "Profile photo updated" in snacks }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PickProfilePictureTest : EditProfileScreenBase() {
    @Test
    fun aPhotoPickedFromTheGalleryBecomesThePictureOnTheServer() {
        val screen = editScreen()
        // The phone's gallery: a JPEG on storage, and the media provider that gives its path for the picker's Uri
        // (registered once the app has started: registered before, it never got the app's query).
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // deleteOnExit removes the temporary file when the JVM ends.
        val photo = File.createTempFile("gallery", ".jpg").apply { writeBytes(jpeg); deleteOnExit() }
        // Answers every query with one row holding the temporary file's path in the DATA column,
        // whatever Uri or projection is asked for.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(photo.path)) }
            // Type and the write operations return fixed values; only query and getType are
            // answered with data.
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        })

        ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java].show()
        screen.waitFor("the sheet") { screen.has("Choose a photo") }
        screen.click("Choose a photo")

        // What the system photo picker hands back: the picked photo's Uri.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        // The request must use the system photo picker action.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // A Uri under the media authority reaches the provider above, which ignores the rest of
        // it.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        screen.waitFor("the message") { "Profile photo updated" in snacks }

        val id = local.server.account("lena@example.com")!!.photoId!!
        // The server serves back exactly the JPEG's bytes for the new photoId, so the file went up
        // unchanged.
        assertArrayEquals(jpeg, URL("http://127.0.0.1:${local.server.port}/profile_photos/$id").readBytes())
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PickUnknownProfilePictureTest : EditProfileScreenBase() {
    @Test
    fun aPickTheMediaProviderHasNoRowForKeepsThePictureOnTheServer() {
        val screen = editScreen()
        // Gives the account a picture first, so the test can check that it survives.
        runBlocking { ProfileControllerImpl.updateProfilePicture(Base64.encodeToString(ByteArray(64) { it.toByte() }, 0)) }
        val photoId = local.server.account("lena@example.com")!!.photoId
        assertNotNull(photoId)
        // The phone's media provider finds no image under the picked Uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // An empty cursor with only the DATA column, so the picked Uri yields no path.
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DATA))
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        })

        val viewModel = ViewModelProvider(screen.activity)[EditProfilePictureViewModel::class.java]
        viewModel.show()
        // Hands the Uri straight to the view model without going through the picker activity.
        viewModel.submitImage(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000"))
        screen.waitFor("the error") { screen.has("Could not update your profile") }

        // The earlier photoId remains and no success snack appears, so a failed pick neither
        // clears nor replaces the picture.
        assertEquals(photoId, local.server.account("lena@example.com")!!.photoId)
        assertFalse("Profile photo updated" in snacks)
    }
}
