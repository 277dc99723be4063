/*
 * Checks that the feed view model lists a user's server sequences with the newest first. The test
 * registers an account on the local server and confirms it with the nonce from the last mail in
 * the server's outbox. It then signs in to take a token and seeds three sequences straight into
 * the server. It builds the view model on the app, starts it on a user made from that token, and
 * polls until three feed items arrive. The items must be ordered by creation time, the feed
 * flagged final, and the query sent with a first page of 50.
 */
package app.brisaria.android.presentation.feed

import android.net.Uri
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.user.UserImpl
import app.brisaria.android.presentation.authentication.startTheApp
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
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
class FeedViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theFeedListsTheUsersUploadsNewestFirst() {
        startTheApp()
        val token = runBlocking {
            AuthenticationControllerImpl.register("ivo", "ivo@example.com", "secret-pw")
            val link = Uri.parse(local.server.outbox.last().link)
            AuthenticationControllerImpl.brisariaServerFacade.confirmEmailAfterSignUp("ivo@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
            // The first element of the sign-in result is taken as the token handed to the user
            // built below.
            AuthenticationControllerImpl.brisariaServerFacade.userSignInWithEmailPwd("ivo@example.com", AuthenticationControllerImpl.encryptPassword("secret-pw"))[0]
        }
        val account = local.server.account("ivo@example.com")!!
        // Each sequence's creation time is the base plus its image count: 3 images gives base+3,
        // the newest, and 1 image gives base+1, the oldest. Newest first therefore reads 3, 2, 1,
        // as asserted below.
        listOf(3, 1, 2).forEach { images ->
            local.server.sequences += LocalServer.Sequence("s$images", "c$images", account.id, null, 1_700_000_000L + images,
                MutableList(images) { LocalServer.Image("i$images-$it", account.id, 48.86, 2.35, 1_700_000_000_000L, ByteArray(0)) }, "UNSET")
        }
        val viewModel = FeedViewModel(RuntimeEnvironment.getApplication())
        viewModel.feedOnUser(UserImpl.constructUser("ivo", account.id, token, "ivo@example.com"))
        // This allows up to 200 rounds of 25 ms. Once three items are present, each remaining
        // round skips the sleep, so the wait ends within about five seconds.
        repeat(200) { if (viewModel.feed.value?.feed?.size == 3) return@repeat; Thread.sleep(25) }

        assertEquals(listOf(3L, 2L, 1L), viewModel.feed.value!!.feed.map { it.itemCount })
        // Three items against a page of 50 must leave the feed marked final.
        assertTrue(viewModel.feed.value!!.final)
        assertTrue(local.server.requests.any { "feed (first: 50)" in it.query["doc"].orEmpty() })
    }
}
