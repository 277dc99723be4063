/*
 * Checks that a new email replaces the old one on the server only once the link sent to it is
 * used. Building on EditProfileScreenBase, it types the new address into the email field and
 * saves. It then reads the link that the local server's outbox holds for that address and checks
 * that the account still has the old email. Finally it passes the link's nonce to
 * ProfileControllerImpl and expects the account to exist only under the new address.
 */
package app.brisaria.android.presentation.profile

import android.net.Uri
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChangeEmailTest : EditProfileScreenBase() {
    @Test
    fun aNewEmailCountsOnceItsLinkIsOpened() {
        val screen = editScreen()
        screen.click("Email")
        screen.type("Letters and numbers only", "lena.new@example.com")
        screen.click("Save")
        screen.waitFor("the open-email dialog") { screen.has("Confirm your new email") }
        // The newest outbox message to the new address; last throws if none was sent.
        val link = Uri.parse(local.server.outbox.last { it.to == "lena.new@example.com" }.link)
        assertEquals("lena@example.com", local.server.account("lena@example.com")?.email)

        // The link's handler (the homepage) hands its nonce to the profile controller.
        runBlocking { ProfileControllerImpl.verifyUpdatedEmail(link.getQueryParameter("nonce")!!) }
        assertNotNull(local.server.account("lena.new@example.com"))
        assertNull(local.server.account("lena@example.com"))
    }
}
