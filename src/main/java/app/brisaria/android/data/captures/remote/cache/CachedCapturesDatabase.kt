/*
 * Room database holding only the captures table at schema version 2, exposing its DAO and the
 * migration from version 1 that adds errorCode.
 */
package app.brisaria.android.data.captures.remote.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CachedCaptureEntity::class], version = 2)
abstract class CachedCapturesDatabase: RoomDatabase() {
    abstract fun userDao(): CachedCapturesDao

    companion object {
        const val CapturesDatabaseName = "uploaded-captures"

        /**
         * The NOT NULL column needs DEFAULT 'UNSET' so existing rows get a value, and it must
         * match the entity's defaultValue or Room's schema check fails on open.
         */
        object CachedCapturesMigration1to2 : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `captures` ADD COLUMN `errorCode` TEXT NOT NULL DEFAULT 'UNSET'")
            }
        }
    }
}
