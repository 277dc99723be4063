/*
 * Declares the Room database at schema version 2, holding both entity tables, using
 * MLYCapturesConverter for capture-state columns, and exposing the DAO. migration_1_2 upgrades
 * version-1 stores by adding the two nullable upload columns that the DAO's upload queries read.
 */
package com.brisaria.sdk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brisaria.sdk.database.entity.MLYCaptureEntity
import com.brisaria.sdk.database.entity.MLYImageEntity

/**
 * This version must equal the end version of the latest migration.
 */
@Database(entities = [MLYCaptureEntity::class, MLYImageEntity::class], version = 2)
@TypeConverters(MLYCapturesConverter::class)
internal abstract class MLYCapturesDatabase : RoomDatabase() {
  abstract fun mlyCapturesDao(): MLYCapturesDao

  companion object {
    const val CAPTURES_DATABASE_NAME = "mly-captures"

    // A new migration instance is created on every access
    val migration_1_2: Migration
      get() = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // If either ALTER throws, setTransactionSuccessful is skipped and endTransaction rolls
          // back both changes.
          db.beginTransaction()
          try {
            db.execSQL("ALTER TABLE mlyImages ADD COLUMN upload_handle TEXT default null")
            db.execSQL("ALTER TABLE mlyImages ADD COLUMN upload_time INTEGER default null")
            db.setTransactionSuccessful()
          } finally {
            db.endTransaction()
          }
        }
      }
  }
}
