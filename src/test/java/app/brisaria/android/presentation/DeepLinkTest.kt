/*
 * Starts the app through its manifest, registers an account on the local server, then opens the
 * mailed link as a link from outside the app. The running activity must show the welcome-back
 * screen, and the server must mark the account confirmed.
 */
package app.brisaria.android.presentation

import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DeepLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun anEmailLinkOpenedElsewhereReachesTheRunningAppAndConfirmsTheAccount() {
        val device = Device.start()
        device.screen.click("Skip")
        runBlocking { assertTrue(AuthenticationControllerImpl.register("bea", "bea@example.com", "bea-secret-1")) }

        // The newest mail in the outbox is the sign-up mail. The open call fails if the manifest
        // claims no activity for the link.
        device.open(local.server.outbox.last().link).settle()
        assertTrue(device.screen.has("Welcome back"))
        // The account is polled on the server until it is confirmed; the !! throws if the server
        // has no account for the email.
        device.screen.waitFor("the confirmation") { local.server.account("bea@example.com")!!.confirmed }
    }
}
