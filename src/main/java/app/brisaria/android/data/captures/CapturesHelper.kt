/*
 * Deletes every cached row of uploaded captures, opening the same Room database file and migration
 * that FetcherProvider uses.
 */
package app.brisaria.android.data.captures

import android.content.Context
import androidx.room.Room
import app.brisaria.android.data.captures.remote.cache.CachedCapturesDatabase

object CapturesHelper {

    fun cleanCapturesData(context: Context) {
        // Builds its own instance instead of sharing FetcherProvider's, and closes it after
        // deleting.
        val db = Room.databaseBuilder(
            context.applicationContext,
            CachedCapturesDatabase::class.java, "uploaded-captures"
        ).addMigrations(CachedCapturesDatabase.Companion.CachedCapturesMigration1to2).build()
        db.userDao().deleteAll()
        db.close()
    }

}
