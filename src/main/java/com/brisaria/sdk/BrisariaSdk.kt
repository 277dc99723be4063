/*
 * Holds process-wide SDK state: the configuration, the UI string provider, the upload manager and
 * the captures Room database. initSdk stores the given config and strings, builds the database,
 * creates the real upload manager from the callback, and then cancels leftover upload work in
 * WorkManager. Until initSdk runs, the public getters fall back to stubs: a default config, a
 * provider returning empty strings, and an upload manager that does nothing. The database is
 * lateinit, so reading it before initSdk throws UninitializedPropertyAccessException.
 */
package com.brisaria.sdk

import android.app.Application

import androidx.room.Room
import androidx.work.WorkManager

import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.database.MLYCapturesDatabase
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.ui.UiStrings
import com.brisaria.sdk.upload.BrisariaUploadManager
import com.brisaria.sdk.upload.BrisariaUploadManagerImpl
import com.brisaria.sdk.upload.UploadParams
import com.brisaria.sdk.upload.UploadProgressData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

object BrisariaSdk {

    /**
     * 30 * 60 = 1800 seconds, which is thirty minutes, used as the stub config's retry delay.
     */
    const val SDK_DEFAULT_RETRY_TIME_SECONDS = 30 * 60
    private const val SDK_DEFAULT_MANIFEST_UPLOADING = true

    /**
     * uploadWithManifest is a function, so callers get its current answer each time they invoke it
     * rather than a value fixed at init.
     */
    data class Config(val uploadRetryDelay: Int, val uploadWithManifest: () -> Boolean)

    private var _config: Config? = null
    val config: Config
        get() {
            return _config ?: STUB_CONFIG
        }

    private var _stringsFetcher: UiStrings? = null
    val stringsFetcher: UiStrings
        get() {
            return _stringsFetcher ?: STUB_FETCHER
        }

    private var _uploadManager: BrisariaUploadManager? = null
    val uploadManager: BrisariaUploadManager
        get() {
            return _uploadManager ?: STUB_UPLOAD_MANAGER
        }

    internal lateinit var mlyCapturesDatabase: MLYCapturesDatabase

    /**
     * A second call replaces the config, strings, database and upload manager with new instances.
     */
    fun initSdk(
        application: Application,
        config: Config,
        stringsFetcher: UiStrings,
        uploadCallback: BrisariaUploadManager.UploadCallback
    ) {
        _config = config
        _stringsFetcher = stringsFetcher
        // The database file is named "mly-captures", and migration_1_2 supplies the schema step
        // from version 1 to version 2.
        mlyCapturesDatabase = Room
            .databaseBuilder<MLYCapturesDatabase>(
                application.applicationContext,
                MLYCapturesDatabase::class.java,
                "mly-captures"
            )
            .addMigrations(MLYCapturesDatabase.migration_1_2)
            .build()

        _uploadManager = BrisariaUploadManagerImpl(application, uploadCallback)
        cleanOldWorkers(application)
    }

    private fun cleanOldWorkers(application: Application) {
        // Cancels every WorkManager job carrying this tag, including jobs queued in earlier runs.
        WorkManager.getInstance(application).cancelAllWorkByTag("BRISARIA_UPLOAD_MANAGER_TAG")
    }

    private val STUB_CONFIG: Config =
        Config(SDK_DEFAULT_RETRY_TIME_SECONDS) { SDK_DEFAULT_MANIFEST_UPLOADING }

    private val STUB_FETCHER = object : UiStrings {
        override fun getUploadProgressString(imagesUploaded: Int, totalImages: Int): String = "";
        override fun getNotificationUploadedTitle(): String = ""
        override fun getNotificationUploadedDescription(): String = ""
        override fun getUploadDoneNotification(numberOfImages: Int): String = ""
        override fun getUploadWithErrorsNotification(): String = ""
        override fun getUploadFinishedNotification(): String = ""
        override fun getUploadFinishedTicker(): String = ""
        override fun getUploadTitleFirstRow(): String = ""
        override fun getCancelString(): String = ""
        override fun getUploadingInProgressString(): String = ""
    }

    private val STUB_UPLOAD_MANAGER = object : BrisariaUploadManager {

        override suspend fun uploadSequences(
            user: MAPUser,
            org: MAPOrganization,
            captureIdsToUpload: List<String>,
            uploadParams: UploadParams,
            dontUploadFailed: Boolean,
            captureController: MLYCaptureController,
            useSDCard: Boolean
        ): Unit {
            return
        }

        override val uploadProgressDataFlow: Flow<UploadProgressData>
            get() = MutableStateFlow<UploadProgressData>(UploadProgressData(0, 0))

        override fun stopAllUploads(): Unit {
            return
        }
    }
}
