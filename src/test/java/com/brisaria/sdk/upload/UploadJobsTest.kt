package com.brisaria.sdk.upload

import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.captures.local.LocalCapturesUploader
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.organization.OrganizationImpl
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.old.account.BrisariaAccountManager
import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureState
import com.brisaria.sdk.util.ExifUtils
import com.facebook.soloader.SoLoader
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowApplication
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UploadJobsTest {
    @get:Rule
    val local = LocalServerRule()
    private val context get() = RuntimeEnvironment.getApplication()
    private val captures get() = MLYControllerProvider.provideMLYCaptureController().value
    private val images get() = MLYControllerProvider.provideMLYImageController().value
    private val uploader get() = LocalCapturesUploader(BrisariaSdk.uploadManager)

    @Before
    fun startTheApp() {
        SoLoader.setInTestMode()
        BrisariaAccountManager::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        // Each test's new Application starts a new WorkManager, as a new process would; and as on a
        // phone, the app runs in its package's process (WorkManager runs work only there).
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        context
        ShadowApplication.setProcessName(context.packageName)
        context.applicationInfo.processName = context.packageName
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        AuthenticationControllerImpl.moveForeground()
        repeat(200) { if (AuthenticationControllerImpl.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) return else Thread.sleep(25) }
    }

    /** Signs up, confirms and logs in through the app; the user the app then holds. */
    private suspend fun signedIn(name: String): User {
        val auth = AuthenticationControllerImpl
        assertTrue(auth.register(name, "$name@example.com", "$name-secret"))
        val link = Uri.parse(local.server.outbox.last().link)
        auth.brisariaServerFacade.confirmEmailAfterSignUp("$name@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        assertTrue(auth.logIn("$name@example.com", "$name-secret", context) is AuthenticationController.LoginResult.Success)
        waitFor("the signed-in user") { (auth.currentUserFlow.value as? Resource.Ready)?.data != null }
        return (auth.currentUserFlow.value as Resource.Ready).data!!
    }

    /** A capture as the camera leaves it: JPEGs tagged with their GPS fix. */
    private suspend fun capture(name: String, fixes: List<Pair<Double, Double>>): MLYCapture {
        val capture = captures.createCapture(name)
        fixes.forEachIndexed { i, (latitude, longitude) ->
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
            val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude; time = 1_700_000_000_000L + i * 1000 }
            images.saveImage(capture.id, "$name-$i", location.time, "image_$i.jpg", "image/jpeg",
                ExifUtils.addLocationToImage(jpeg, location, 90.0), latitude, longitude, 90f, 0)
        }
        return captures.getCapture(capture.id)!!
    }

    /** Runs the main looper (where WorkManager starts workers) until the condition holds. */
    private fun waitFor(what: String, condition: suspend () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { condition() }) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    private fun upload(user: User, organization: Organization, vararg ids: String) = runBlocking {
        uploader.upload(ids.toList(), user, organization, CaptureUploader.UploadConditions(immediateUpload = true, wifiOnly = false),
            captureController = captures, useSDCard = false)
    }

    @Test
    fun uploadingCapturesSendsTheirImagesAndManifestAndTheServerKeepsThemAsSequencesOfTheOrganization() {
        val user = runBlocking { signedIn("uma") }
        val team = local.server.organizations.first().also { local.server.addMember("uma@example.com", it) }
        val street = runBlocking { capture("2024_05_01_10_00_00", listOf(48.8566 to 2.3522, 48.8570 to 2.3530)) }
        val square = runBlocking { capture("2024_05_01_11_00_00", listOf(48.8600 to 2.3400)) }

        upload(user, OrganizationImpl("", team.name, team.description, team.id, true), street.id, square.id)

        waitFor("both captures uploaded") { captures.getCaptures().all { it.uploadState == MLYCaptureState.DONE } }
        val sequences = local.server.sequences
        assertEquals(listOf(1, 2), sequences.map { it.images.size }.sorted())
        assertTrue(sequences.all { it.userId == local.server.account("uma@example.com")!!.id && it.organizationId == team.id })
        assertEquals(listOf(48.8566, 48.8570, 48.8600), sequences.flatMap { it.images }.map { it.latitude }.sortedBy { it })
        // Each image row keeps the handle that the upload host gave it.
        runBlocking { assertTrue(images.getImages(street.id).all { !it.uploadHandle.isNullOrBlank() }) }
        val paths = local.server.requests.map { it.path }
        assertEquals(3 + 2, paths.count { it.startsWith("/brisaria_public_uploads/") })
        assertEquals(2, local.server.requests.count { it.path == "/graphql" && "24444927995108787" in it.body })
    }
}
