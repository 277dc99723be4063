/*
 * Robolectric tests of two prompts: the rating dialog, which a RaterControllerImpl decides on from
 * the loaded profile, and the automatic-upload suggestion. For the rating tests, userWithSequences
 * first registers, confirms and logs in a user on the local server, with a chosen number of
 * sequences, and loads that profile. Only then is the rater controller built, so the profile must
 * already be loaded. The first test renders the dialog through ScreenNodes, switches the view
 * model between screens and clicks its buttons. The second only reads allowedToShowDialog. The
 * third drives the automatic-upload dialog's view model and checks the setting it turns on.
 */
package app.brisaria.android.presentation.rater

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.domain.model.authentication.Token
import org.robolectric.Shadows.shadowOf
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.rater.RaterControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialog
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PromptsTest {
    @get:Rule
    val local = LocalServerRule()

    /** A user with [sequences] uploaded sequences, whose profile the app has loaded. */
    private fun userWithSequences(sequences: Int) = runBlocking {
        startTheApp()
        AuthenticationControllerImpl.register("hana", "hana@example.com", "secret-pw")
        val account = local.server.account("hana@example.com")!!
        // Sequences are written straight into the server's list, each holding one image, before
        // the profile is loaded, so the loaded profile counts them; userWithSequences(4) leaves
        // four.
        repeat(sequences) { i ->
            local.server.sequences += LocalServer.Sequence("s$i", "c$i", account.id, null, System.currentTimeMillis() / 1000,
                mutableListOf(LocalServer.Image("i$i", account.id, 48.86, 2.35, System.currentTimeMillis(), ByteArray(0))), "UNSET")
        }
        // The sign-up mail is the last one in the server's outbox, and its link's nonce query
        // parameter confirms the address before login.
        val link = Uri.parse(local.server.outbox.last().link)
        AuthenticationControllerImpl.brisariaServerFacade.confirmEmailAfterSignUp("hana@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        AuthenticationControllerImpl.logIn("hana@example.com", "secret-pw", RuntimeEnvironment.getApplication())
        // Idles the main looper up to 200 times and sleeps 25 ms in any round where the access
        // token is not yet a Token.UserToken, so loadProfileData below can get the logged-in
        // token.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (AuthenticationControllerImpl.accessToken is Token.UserToken) return@repeat; Thread.sleep(25) }
        ProfileControllerImpl.loadProfileData(AuthenticationControllerImpl.accessToken.value, "hana", true)
    }

    /**
     * RateDialogContent is composed only while the UI state says the dialog is shown; RATE
     * feedback calls rateUs, and any other feedback calls rateNotNow.
     */
    private fun rateDialog(viewModel: RateDialogViewModel) = ScreenNodes {
        if (viewModel.uiState.collectAsStateWithLifecycle().value.isRateDialogShown) {
            RateDialogContent { feedback -> if (feedback == RateFeedback.RATE) viewModel.rateUs() else viewModel.rateNotNow() }
        }
    }

    @Test
    fun theRatePromptAsksUploadersBackFromTheCameraAndRespectsNotNow() {
        // Four sequences are enough to allow the dialog here, while three, in the test below, are
        // not.
        userWithSequences(4)
        val raterController = RaterControllerImpl(ProfileControllerImpl, RuntimeEnvironment.getApplication())
        val viewModel = RateDialogViewModel(RuntimeEnvironment.getApplication(), raterController)
        val screen = rateDialog(viewModel)
        // Waits until the controller, reading the loaded profile, allows the dialog; until then no
        // screen change could show it.
        screen.waitFor("the profile") { raterController.allowedToShowDialog }
        viewModel.updateScreen(RateDialogViewModel.Screens.HOMEPAGE)
        // Reaching the homepage alone does not show the dialog; only coming back to it from the
        // camera does, as the next two calls show.
        assertFalse(screen.has("Enjoying Brisaria?"))

        viewModel.updateScreen(RateDialogViewModel.Screens.CAMERA)
        viewModel.updateScreen(RateDialogViewModel.Screens.HOMEPAGE)
        assertTrue(screen.has("Enjoying Brisaria?"))
        screen.click("Not now")

        assertFalse(screen.has("Enjoying Brisaria?"))
        // "Not now" both hides the dialog and turns allowedToShowDialog off, so later screen
        // changes no longer bring it back.
        assertFalse(raterController.allowedToShowDialog)
    }

    @Test
    fun fewUploadsNeverAskForARating() {
        userWithSequences(3)
        val raterController = RaterControllerImpl(ProfileControllerImpl, RuntimeEnvironment.getApplication())
        // Gives the controller time to read the profile first; waitFor cannot be used, because the
        // expected value, false, already holds before the profile is read.
        Thread.sleep(500)
        assertFalse(raterController.allowedToShowDialog)
    }

    @Test
    fun theAutomaticUploadSuggestionTurnsUploadsOnAndIsNotRepeatedWithinAYear() {
        startTheApp()
        // Automatic uploads start off, because the suggestion is only worth showing while they are
        // off.
        SettingsControllerImpl.getInstance().setAutomaticUploads(false)
        val viewModel = AutomaticUploadDialogViewModel.Factory(RuntimeEnvironment.getApplication())
            .create(AutomaticUploadDialogViewModel::class.java)
        val screen = ScreenNodes { AutomaticUploadDialog(viewModel) }
        viewModel.showIfNeeded()
        screen.waitFor("the suggestion") { screen.has("Upload automatically?") }
        screen.click("Turn on")

        assertTrue(SettingsControllerImpl.getInstance().automaticUploads.value)
        assertFalse(screen.has("Upload automatically?"))
        // Turning uploads off again and calling showIfNeeded a second time must show nothing,
        // because the suggestion was already answered.
        SettingsControllerImpl.getInstance().setAutomaticUploads(false)
        viewModel.showIfNeeded()
        assertFalse(screen.has("Upload automatically?"))
    }
}
