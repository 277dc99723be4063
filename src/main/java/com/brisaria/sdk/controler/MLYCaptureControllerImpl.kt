/*
 * Keeps capture records in a DAO alongside one private folder per capture on disk. Creating a
 * capture makes its folder, then inserts the entity. Deleting removes files and emptied folders
 * before the database rows. List and flow reads drop captures whose folder is missing, using the
 * replaceable FileExistenceChecker.
 */
package com.brisaria.sdk.controler

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.database.MLYCapturesDao
import com.brisaria.sdk.mappers.asMLYCapture
import com.brisaria.sdk.mappers.asMLYCaptureEntity
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureImpl
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transform

internal class MLYCaptureControllerImpl(
    val directoryToWrite: File? = null,
    private val dao: MLYCapturesDao = BrisariaSdk.mlyCapturesDatabase.mlyCapturesDao(),
    private val fileExistenceChecker: FileExistenceChecker = FileExistenceChecker()
) : MLYCaptureController {

    /**
     * The folder is "<directoryToWrite>/<name>", so two captures with one name share a folder but
     * get distinct random ids. Without directoryToWrite, nothing is inserted and
     * IllegalStateException is thrown.
     */
    override suspend fun createCapture(name: String): MLYCapture {
        directoryToWrite?.let {
            val capturePrivateFolder = File("${it.path}/$name")
            if (!capturePrivateFolder.exists()) {
                capturePrivateFolder.mkdirs()
            }

            val mlyCaptureImpl = MLYCaptureImpl(
                id = UUID.randomUUID().toString(),
                name = name,
                privateFolderPath = capturePrivateFolder.path
            )

            val entity = mlyCaptureImpl.asMLYCaptureEntity()
            dao.insertLocalCapture(entity)
            return mlyCaptureImpl
        } ?: throw IllegalStateException("Can't create capture directory to write is null")

    }

    /**
     * Does nothing for an unknown id. Files go first because the image paths are read from the DAO
     * before deleteCaptureWithImages removes the rows.
     */
    override suspend fun deleteCapture(captureId: String) {
        dao.getCapture(captureId)?.let { capture ->
            val folder = File(capture.privateFolderPath)
            if (folder.exists()) {
                folder.deleteRecursively()
            }

            val images = dao.getImages(captureId)
            for (image in images){
                val imageFile = File(image.path)
                if (imageFile.exists()) {
                    imageFile.delete()
                    deleteEmptyFoldersTwoLevelAbove(imageFile)
                }
            }

            // Repeats the cleanup for the first image once all image files are gone. Its folders
            // may still have held other images when the loop reached it.
            images.firstOrNull()?.let {
                val parentFolder = File(it.path)
                deleteEmptyFoldersTwoLevelAbove(parentFolder)
            }

            dao.deleteCaptureWithImages(captureId)
        }
    }

    /**
     * File.delete removes only empty directories, so a non-empty parent stays and the grandparent
     * is tried only after the parent was removed. A SecurityException leaves both in place.
     */
    private fun deleteEmptyFoldersTwoLevelAbove(file: File) {
        try {
            val parent = file.parentFile

            if (parent != null && parent.exists() && parent.delete()) {
                val grandParent = parent.parentFile

                if (grandParent != null && grandParent.exists()) {
                    grandParent.delete()
                }
            }
        } catch (_: SecurityException) {

        }
    }

    override suspend fun updateCapture(capture: MLYCapture) {
        val entity = capture.asMLYCaptureEntity()
        dao.updateLocalCapture(entity)
    }

    override suspend fun getCapturesAsFlow(): Flow<List<MLYCapture>> {
        // Captures without images are purged once, when the flow is requested, not on every
        // emission.
        dao.deleteCapturesWithoutImages()
        // check if folders exist
        return dao.getCapturesAsFlow()
            .transform { allCaptures ->
                val existingCaptures = allCaptures.filter { capture ->
                    fileExistenceChecker.checkIfFileExists(capture.privateFolderPath)
                }.map { capture ->
                    capture.asMLYCapture()
                }

                emit(existingCaptures)
            }
    }

    /**
     * A missing row yields a one-value flow of null rather than observing the DAO.
     */
    override suspend fun getCaptureAsFlow(captureId: String): Flow<MLYCapture?> = if (dao.getCapture(captureId) != null){
        dao.getCaptureAsFlow(captureId).transform { capture -> emit(capture?.asMLYCapture()) }
    } else {
        flowOf(null)
    }

    override suspend fun getCapture(captureId: String): MLYCapture? = dao.getCapture(captureId)?.asMLYCapture()

    override suspend fun getCaptures(): List<MLYCapture> =
        dao.getCaptures().filter {
            fileExistenceChecker.checkIfFileExists(it.privateFolderPath)
        }.map { it.asMLYCapture() }

    override suspend fun getCaptures(ids: List<String>): List<MLYCapture> =
        dao.getCaptures(ids).filter {
            fileExistenceChecker.checkIfFileExists(it.privateFolderPath)
        }.map { it.asMLYCapture() }

    class FileExistenceChecker{
        /**
         * Injected through the constructor so the disk check can be replaced.
         */
        fun checkIfFileExists(filePath:String): Boolean = File(filePath).exists()
    }
}
