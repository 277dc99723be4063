/*
 * Creates capture fetchers: a local one backed by the capture controller, and a remote one built
 * on a Room cache. The database is built on the first remote request and then kept in the object,
 * so later calls share it. Only the current user's fetcher receives a DAO; any other user gets
 * null.
 */
package app.brisaria.android.data.captures

import android.content.Context
import androidx.room.Room
import app.brisaria.android.data.captures.local.LocalDatabaseCapturesFetcher
import app.brisaria.android.data.captures.remote.CachedRemoteCapturesFetcher
import app.brisaria.android.data.captures.remote.cache.CachedCapturesDatabase
import app.brisaria.android.data.captures.remote.network.FeedApiFacade
import app.brisaria.android.domain.model.authentication.AccessTokenProvider
import app.brisaria.android.domain.model.capture.CaptureFetcher
import com.brisaria.sdk.controler.MLYCaptureController

object FetcherProvider {

    private lateinit var db: CachedCapturesDatabase

    fun provideLocalFetcher(capturesController: MLYCaptureController): CaptureFetcher {
        return LocalDatabaseCapturesFetcher(capturesController)
    }

    fun provideRemoteFetcher(
        userId: String, isCurrentUser: Boolean, accessTokenProvider: AccessTokenProvider,
        feedApiFacade: FeedApiFacade, context: Context
    ): CaptureFetcher {
        // The lateinit check makes sure the database is built only once per process; the context
        // is used only on that first call.
        if (!FetcherProvider::db.isInitialized)
            db = Room.databaseBuilder(
                context.applicationContext,
                CachedCapturesDatabase::class.java, "uploaded-captures"
            ).addMigrations(CachedCapturesDatabase.Companion.CachedCapturesMigration1to2).build()
        val dao = if (isCurrentUser) db.userDao() else null
        return object : CachedRemoteCapturesFetcher(userId, accessTokenProvider, dao, feedApiFacade) {
            /**
             * The cleanup hook is given an empty body here.
             */
            override fun onClean() {}
        }
    }
}
