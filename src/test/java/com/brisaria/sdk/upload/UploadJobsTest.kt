/*
 * Robolectric tests of uploading captures through LocalCapturesUploader and WorkManager against
 * the local server. Before each test, the cached account manager and WorkManager instances are
 * cleared, the app starts in its package's process, shared storage and VRS uploads are turned off,
 * and the test waits until password encryption gives the expected prefix. Each test signs a user
 * in, saves a capture of location-tagged JPEGs, asks for an upload, and then runs waitFor until
 * capture states, WorkInfo states or server records change. Tests that need to see an upload in
 * progress do their work inside synchronized(local.server). After each test, any running worker is
 * allowed to finish before the next test's WorkManager starts.
 */
package com.brisaria.sdk.upload

import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.captures.local.LocalCapturesUploader
import app.brisaria.android.old.StorageUtils
import com.brisaria.sdk.controler.MLYCaptureControllerImpl
import com.brisaria.sdk.controler.MLYImageControllerImpl
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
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
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import app.brisaria.android.presentation.authentication.inThePackagesProcess
import android.app.Notification
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brisaria.app.R
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UploadJobsTest {
    @get:Rule
    val local = LocalServerRule()
    /**
     * A getter, so it always returns the current test's Application rather than keeping the first
     * one.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    // Made anew for each test, as the worker makes its own, over this test's database.
    private val captures by lazy { MLYCaptureControllerImpl(directories.directoryToWrite) }
    private val images by lazy { MLYImageControllerImpl(ImagesFileBasedStore(directories.directoriesToScan, directories.directoryToWrite)) }
    /**
     * Re-read on each access, so it follows the current Application's storage.
     */
    private val directories get() = StorageUtils.getInstance().getImageFileDirectories(context, false)
    /**
     * A new uploader over the SDK's upload manager on each access.
     */
    private val uploader get() = LocalCapturesUploader(BrisariaSdk.uploadManager)

    @Before
    fun startTheApp() {
        SoLoader.setInTestMode()
        // Clears the private static accountManager field through reflection, as is done below for
        // WorkManager's default instance.
        BrisariaAccountManager::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        // Each test's new Application starts a new WorkManager, as a new process would.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        inThePackagesProcess()
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // The settings controller outlives a test's Application: each test starts with uploads by manifest.
        SettingsControllerImpl.getInstance().setUploadVrs(false)
        AuthenticationControllerImpl.moveForeground()
        // Tries up to 200 times, 25 ms apart; the return here is non-local, so it ends startTheApp
        // as soon as the encrypted text has the expected prefix.
        repeat(200) { if (AuthenticationControllerImpl.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) return else Thread.sleep(25) }
    }

    /** A worker outlives its test: let it end before the next test starts its own WorkManager. */
    @After
    fun letTheWorkerEnd() = waitFor("the worker to end") { uploads().none { it.state == WorkInfo.State.RUNNING } }

    /** Signs up, confirms and logs in through the app; the user the app then holds. */
    private suspend fun signedIn(name: String): User {
        val auth = AuthenticationControllerImpl
        assertTrue(auth.register(name, "$name@example.com", "$name-secret"))
        val link = Uri.parse(local.server.outbox.last().link)
        auth.brisariaServerFacade.confirmEmailAfterSignUp("$name@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        // The address is confirmed with the nonce from the last mail before login, which must
        // return Success.
        assertTrue(auth.logIn("$name@example.com", "$name-secret", context) is AuthenticationController.LoginResult.Success)
        // Login and the current user flow are not in step, so the flow is polled until it holds a
        // ready, non-null user.
        waitFor("the signed-in user") { (auth.currentUserFlow.value as? Resource.Ready)?.data != null }
        return (auth.currentUserFlow.value as Resource.Ready).data!!
    }

    /** A capture as the camera leaves it: JPEGs tagged with their GPS fix. */
    private suspend fun capture(name: String, fixes: List<Pair<Double, Double>>): MLYCapture {
        val capture = captures.createCapture(name)
        fixes.forEachIndexed { i, (latitude, longitude) ->
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
            // Each location's time is one second after the one before, and the same time is used
            // as the image's timestamp.
            val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude; time = 1_700_000_000_000L + i * 1000 }
            images.saveImage(capture.id, "$name-$i", location.time, "image_$i.jpg", "image/jpeg",
                ExifUtils.addLocationToImage(jpeg, location, 90.0), latitude, longitude, 90f, 0)
        }
        // Read back after the saves, so the returned capture includes the images just added, for
        // example its sizeInBytes.
        return captures.getCapture(capture.id)!!
    }

    /** Runs the main looper (where WorkManager starts workers) until the condition holds. */
    private fun waitFor(what: String, condition: suspend () -> Boolean) {
        // 600 rounds of 50 ms give about 30 seconds before the test fails with the awaited thing
        // named.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { condition() }) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Requests an immediate upload with no Wi-Fi requirement, using this test's capture
     * controller.
     */
    private fun upload(user: User, organization: Organization, vararg ids: String) = runBlocking {
        uploader.upload(ids.toList(), user, organization, CaptureUploader.UploadConditions(immediateUpload = true, wifiOnly = false),
            captureController = captures, useSDCard = false)
    }

    @Test
    fun uploadingCapturesSendsTheirImagesAndManifestAndTheServerKeepsThemAsSequencesOfTheOrganization() {
        val user = runBlocking { signedIn("uma") }
        // The user is made a member of the server's first organization, so the server accepts
        // uploads for it.
        val team = local.server.organizations.first().also { local.server.addMember("uma@example.com", it) }
        val street = runBlocking { capture("2024_05_01_10_00_00", listOf(48.8566 to 2.3522, 48.8570 to 2.3530)) }
        val square = runBlocking { capture("2024_05_01_11_00_00", listOf(48.8600 to 2.3400)) }

        // Image files and capture folders are collected before uploading, because once the rows
        // are deleted their paths can no longer be looked up.
        val files = runBlocking { images.getImages(street.id) + images.getImages(square.id) }.map { File(it.path) } + listOf(street, square).map { File(it.privateFolderPath) }
        upload(user, OrganizationImpl("", team.name, team.description, team.id, true), street.id, square.id)

        // Uploaded, each capture is deleted: its row, its images and its folder.
        waitFor("both captures uploaded and deleted") { state(street.id) == null && state(square.id) == null }
        assertTrue(files.none { it.exists() })
        val sequences = local.server.sequences
        // The square capture has one image and the street capture two, so the sorted counts are
        // [1, 2].
        assertEquals(listOf(1, 2), sequences.map { it.images.size }.sorted())
        assertTrue(sequences.all { it.userId == local.server.account("uma@example.com")!!.id && it.organizationId == team.id })
        assertEquals(listOf(48.8566, 48.8570, 48.8600), sequences.flatMap { it.images }.map { it.latitude }.sortedBy { it })
        val paths = local.server.requests.map { it.path }
        // Three image uploads plus one more per capture, 3 + 2 = 5 requests under the upload path.
        assertEquals(3 + 2, paths.count { it.startsWith("/brisaria_public_uploads/") })
        // Exactly two GraphQL requests carry this number in their body, one per capture.
        assertEquals(2, local.server.requests.count { it.path == "/graphql" && "24444927995108787" in it.body })
        // Uploading them again sends nothing more.
        upload(user, OrganizationImpl("", team.name, team.description, team.id, true), street.id, square.id)
        waitFor("the work ended") { uploads().all { it.state.isFinished } }
        // The captures were deleted after the first upload, so the second one adds no upload
        // requests and the count stays 5.
        assertEquals(3 + 2, local.server.requests.count { it.path.startsWith("/brisaria_public_uploads/") })
        // The user's feed, as the app fetches it, lists both.
        val feed = runBlocking { AuthenticationControllerImpl.brisariaServerFacade.loadUserFeed(user.userId, AuthenticationControllerImpl.accessToken, 20, null) }
        // The keys in the user's feed must be the same set as the keys of the sequences stored on
        // the server.
        assertEquals(sequences.map { it.key }.toSet(), (feed as Success).data.feedData!!.user!!.feed.feedItems!!.map { it.sequenceKey }.toSet())
    }

    private fun uploads() = WorkManager.getInstance(context).getWorkInfosByTag(BrisariaUploadManagerImpl.WORK_TAG).get()

    /**
     * Null once the capture's row has been deleted, which is what the upload tests wait for.
     */
    private fun state(id: String) = runBlocking { captures.getCapture(id)?.uploadState }

    /** The notifications that the worker handed to WorkManager's foreground service so far. */
    private fun notifications() = generateSequence { shadowOf(context).nextStartedService }
        .mapNotNull { it.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java) }.toList()

    @Test
    fun progressAndItsNotificationGoFromNothingToTheWholeCapture() {
        val user = runBlocking { signedIn("pia") }
        val one = runBlocking { capture("2024_05_02_10_00_00", listOf(48.85 to 2.35)) }
        val seen = CopyOnWriteArrayList<UploadProgressData>()
        // Collects on an IO scope so that progress keeps arriving while the test thread blocks in
        // waitFor.
        val collecting = CoroutineScope(Dispatchers.IO).launch { uploader.uploadProgressDataFlow.collect { seen += it } }
        // The server holds the image while the first progress goes out, longer than the worker's
        // half-second throttle, so the next progress is not dropped.
        synchronized(local.server) {
            upload(user, Organization.DEFAULT_ORGANIZATION, one.id)
            waitFor("the first progress") { seen.any { it.total > 0 } }
            // Holding the lock for 700 ms keeps the server waiting past the half-second throttle
            // mentioned above.
            Thread.sleep(700)
        }
        waitFor("the capture uploaded and deleted") { state(one.id) == null }
        // Progress must end at (0, 0) once the work has finished.
        waitFor("the finished work") { seen.last() == UploadProgressData(0, 0) }
        collecting.cancel()

        // With the capture's size S, progress must include both (0, S) at the start and (S, S) at
        // the end.
        assertTrue(seen.containsAll(listOf(UploadProgressData(0, one.sizeInBytes), UploadProgressData(one.sizeInBytes, one.sizeInBytes))))
        val shown = notifications()
        // The notifications' progress values, without repeats, must be exactly 0 and then 100.
        assertEquals(listOf(0, 100), shown.map { it.extras.getInt(Notification.EXTRA_PROGRESS) }.distinct())
        assertEquals(context.getString(R.string.uploading_in_progress), shown.last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun stoppingAllUploadsStopsTheRunningOneAndPausesItsCapture() {
        val user = runBlocking { signedIn("sam") }
        val one = runBlocking { capture("2024_05_03_10_00_00", listOf(48.85 to 2.35, 48.86 to 2.36)) }
        synchronized(local.server) {
            upload(user, Organization.DEFAULT_ORGANIZATION, one.id)
            // Inside the lock, the server is held, so the capture can be seen in UPLOADING state
            // before any image is accepted.
            waitFor("the upload running") { state(one.id) == MLYCaptureState.UPLOADING }
            uploader.stopAllUploads()
            // Stopping all uploads must return the capture to STARTED.
            waitFor("the upload stopped") { state(one.id) == MLYCaptureState.STARTED }
        }
        // Gives WorkManager time to record the cancellation before the work states are read.
        Thread.sleep(500)
        assertTrue(uploads().all { it.state == WorkInfo.State.CANCELLED })
        assertTrue(local.server.sequences.isEmpty())
    }

    @Test
    fun theNotificationsCancelActionStopsTheUpload() {
        val user = runBlocking { signedIn("nia") }
        val one = runBlocking { capture("2024_05_04_10_00_00", listOf(48.85 to 2.35)) }
        synchronized(local.server) {
            upload(user, Organization.DEFAULT_ORGANIZATION, one.id)
            waitFor("the upload running") { state(one.id) == MLYCaptureState.UPLOADING }
            // The latest progress notification must carry exactly one action, the cancel action.
            val cancel = notifications().last().actions.single()
            assertEquals(context.getString(R.string.cancel), cancel.title)
            cancel.actionIntent.send()
            waitFor("the upload stopped") { state(one.id) == MLYCaptureState.STARTED }
        }
        assertTrue(uploads().all { it.state == WorkInfo.State.CANCELLED })
        assertTrue(local.server.sequences.isEmpty())
    }

    @Test
    fun aRefusedUploadIsRescheduledWithTheConfiguredDelay() {
        val user = runBlocking { signedIn("rui") }
        // Rui is no member of the team, so the server refuses to finish the upload.
        val team = local.server.organizations.first()
        val one = runBlocking { capture("2024_05_05_10_00_00", listOf(48.85 to 2.35)) }

        upload(user, OrganizationImpl("", team.name, team.description, team.id, true), one.id)

        waitFor("the retry") { uploads().any { it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis > 0 } }
        val retry = uploads().single { it.state == WorkInfo.State.ENQUEUED }
        // The retry delay is configured in seconds and WorkManager stores milliseconds; for
        // example, a delay of 60 gives 60,000 ms.
        assertEquals(BrisariaSdk.config.uploadRetryDelay * 1000L, retry.initialDelayMillis)
        // The retry of a non-Wi-Fi upload only needs some network connection.
        assertEquals(NetworkType.CONNECTED, retry.constraints.requiredNetworkType)
        waitFor("the capture waiting for the retry") { state(one.id) == MLYCaptureState.SCHEDULED }
        assertTrue(local.server.sequences.isEmpty())
    }

    @Test
    fun aWifiOnlyUploadOnMobileDataWaitsForTheRetryWithoutSendingAnything() {
        val user = runBlocking { signedIn("wes") }
        val one = runBlocking { capture("2024_05_08_10_00_00", listOf(48.85 to 2.35)) }

        // The phone is on mobile data (Robolectric's default network).
        runBlocking {
            uploader.upload(listOf(one.id), user, Organization.DEFAULT_ORGANIZATION, CaptureUploader.UploadConditions(immediateUpload = true, wifiOnly = true),
                captureController = captures, useSDCard = false)
        }

        waitFor("the retry") { uploads().any { it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis > 0 } }
        val retry = uploads().single { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(BrisariaSdk.config.uploadRetryDelay * 1000L, retry.initialDelayMillis)
        // The retry still waits for Wi-Fi.
        assertEquals(NetworkType.UNMETERED, retry.constraints.requiredNetworkType)
        waitFor("the capture waiting") { state(one.id) == MLYCaptureState.SCHEDULED }
        // No upload request may have reached the server while the phone was on mobile data.
        assertTrue(local.server.requests.none { it.path.startsWith("/brisaria_public_uploads/") })
    }

    @Test
    fun aCaptureThatFailedTenRetriesIsMarkedFailedAndNotRescheduled() {
        val user = runBlocking { signedIn("ted") }
        val team = local.server.organizations.first()
        // The retry counter is set to 10 before uploading, so the next refusal marks the capture
        // FAILED.
        val one = runBlocking { capture("2024_05_06_10_00_00", listOf(48.85 to 2.35)).also { captures.updateCapture(it.copy(retriesCounter = 10)) } }

        upload(user, OrganizationImpl("", team.name, team.description, team.id, true), one.id)

        waitFor("the capture failed") { state(one.id) == MLYCaptureState.FAILED }
        Thread.sleep(500)
        // After the failure, no work may be left waiting to run.
        assertTrue(uploads().none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun choosingVrsUploadLeavesTheCaptureWaitingWhenThePackerCannotLoad() {
        val user = runBlocking { signedIn("val") }
        // Turned on only for this test; the setup before each test turns it back off.
        SettingsControllerImpl.getInstance().setUploadVrs(true)
        val one = runBlocking { capture("2024_05_07_10_00_00", listOf(48.85 to 2.35)) }

        upload(user, Organization.DEFAULT_ORGANIZATION, one.id)

        // The native VRS packer is not on this machine: packing throws before any image is touched,
        // the worker ends and the capture is scheduled again, its image kept, nothing sent.
        waitFor("the work ended") { uploads().all { it.state.isFinished } && state(one.id) == MLYCaptureState.SCHEDULED }
        // The image file must still exist after the failed packing, so a later attempt can upload
        // it.
        assertTrue(runBlocking { images.getImages(one.id).all { File(it.path).exists() } })
        assertTrue(local.server.requests.none { it.path.startsWith("/brisaria_public_uploads/") })
    }
}
