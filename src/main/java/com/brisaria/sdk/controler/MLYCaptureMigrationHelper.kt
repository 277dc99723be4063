package com.brisaria.sdk.controler

import android.content.Context
import android.content.SharedPreferences
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.database.MLYCapturesDao
import com.brisaria.sdk.database.entity.MLYImageEntity
import com.brisaria.sdk.internal.utils.MapSequencesController
import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.mappers.asMLYCaptureEntity
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.ExifUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * Handles migrations of the captures from local storage, to the database
 */
class MLYCaptureMigrationHelper internal constructor(
    val context: Context,
    imageDataStores: List<ImagesDataStore>,
    val directoriesToScan: List<File>,
    internal val dao: MLYCapturesDao = BrisariaSdk.mlyCapturesDatabase.mlyCapturesDao()
) {

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float>
        get() = _progress

    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private val sequencesController = MapSequencesController(imageDataStores)

    /**
     * True if a migration is necessary due to new directories being added,
     * e.g. user changed the sd card on their device.
     */
    fun needsMigration(): Boolean {
        val migratedLocations =
            sharedPreferences.getStringSet(KEY_PREF_MIGRATED_LOCATIONS, emptySet()) ?: emptySet()
        // With an empty stored set this returns true whenever at least one storage path exists.
        getMigrationLocations().let { externalStoragePaths ->
            externalStoragePaths.forEach { storagePath ->
                if (migratedLocations.contains(storagePath).not()) return true
            }
        }
        return false
    }

    /**
     * Get a list of the locations that Captures will be migrated from.
     * Currently these locations are the user's external storage paths.
     */
    private fun getMigrationLocations(): List<String> {
        // Entries are null for storage that is currently unavailable, so those volumes are left
        // out of the location list.
        return context.getExternalFilesDirs(null).mapNotNull { it?.path }
    }

    /**
     * Migrates data from filesystem, and loads it into the database
     */
    suspend fun migrateFromFileSystemToDatabase() {
        // Migration runs before the locations are recorded, so if it throws, the paths stay
        // unrecorded and needsMigration keeps returning true.
        migrate()
        // update the locations that have been migrated. No need to scan locations again.
        // The stored set is copied, as the instance returned by SharedPreferences must not be modified.
        val currentMigrations =
            sharedPreferences.getStringSet(KEY_PREF_MIGRATED_LOCATIONS, mutableSetOf())
                ?.toMutableSet() ?: mutableSetOf()
        // Locations are only ever added, so paths the device no longer returns stay in the stored
        // set.
        currentMigrations.addAll(getMigrationLocations())
        sharedPreferences.edit().putStringSet(KEY_PREF_MIGRATED_LOCATIONS, currentMigrations)
            .apply()
    }

    private suspend fun migrate() {
        val existingSequences = directoriesToScan.map {
            sequencesController.getSequences(it)
        }.flatten()

        // Sequences whose id already exists as a capture are skipped, so running again does not
        // insert duplicates.
        val currentCaptures =
            dao.getCaptures().map { it.id }.toSet()

        // For example, 10 sequences on disk, 4 of which are already stored as captures, give 6;
        // after 3 migrations the progress reads 0.5.
        val totalCapturesToMigrate =
            existingSequences.count { currentCaptures.contains(it.id).not() }

        var currentlyMigrated = 0

        _progress.value = 0f
        existingSequences.forEach { mapSequence ->
            if (currentCaptures.contains(mapSequence.id).not()) {
                migrateMAPSequence(mapSequence)
                currentlyMigrated += 1
                _progress.value = currentlyMigrated.toFloat() / totalCapturesToMigrate
            }
        }
    }

    private suspend fun migrateMAPSequence(oldCapture: MAPSequence) {
        val capture = oldCapture.asMLYCaptureEntity()
        val images = oldCapture.images.mapNotNull {
            try {
                val exifInterface = ExifInterface(it)
                val imageLocation = ExifUtils().getLocationFor(exifInterface)
                MLYImageEntity(
                    id = it.name,
                    captureId = capture.id,
                    captureTimestampMillis = exifInterface.dateTime ?: System.currentTimeMillis(),
                    path = it.path,
                    sizeInBytes = it.length(),
                    latitude = imageLocation.latitude,
                    longitude = imageLocation.longitude,
                    heading = imageLocation.bearing,
                    rotationDegrees = exifInterface.rotationDegrees,
                    null,
                    null,
                )
            } catch (e: Exception) {
                MAPSdkLogger.i(TAG, "Migration failed for image ${e.message}")
                null
            }
        }
        // A sequence whose images all failed to load is not inserted, so it is attempted again on
        // the next run.
        if (images.isNotEmpty()) {
            dao.insertCaptureWithImages(capture, images)
        }
    }

    private companion object {

        private const val TAG = "MLYCaptureMigrationHelper"

        /**
         * A preference string to save the locations that have been migrated already.
         */
        private const val KEY_PREF_MIGRATED_LOCATIONS = "key_pref_migrated_locations"
    }
}
