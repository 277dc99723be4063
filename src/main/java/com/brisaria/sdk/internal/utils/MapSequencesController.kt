/*
 * Finds sequence directories on disk, which are directories holding GPX files, and attaches to
 * each the images that every data store keeps under that directory's name. getSequences walks the
 * tree through getFileBasedSequences and readSequence, joins the image lists of all stores in list
 * order, and deletes any sequence that has no images. getSequence and reloadSequence reuse the
 * same walk for one directory. deleteSequence clears the store entries first and then removes the
 * directory.
 */
package com.brisaria.sdk.internal.utils

import androidx.annotation.WorkerThread
import com.brisaria.sdk.Constants
import com.brisaria.sdk.internal.filemanager.FileUtils
import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.sequence.MAPImage
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

internal class MapSequencesController(private val imagesDataStores: List<ImagesDataStore>) :
    IMapSequencesController {

    @WorkerThread
    override suspend fun getSequences(parentFile: File): List<MAPSequence> {
        val sequences = mutableListOf<MAPSequence>()
        val privateStorageSequences = getFileBasedSequences(parentFile)

        privateStorageSequences.forEach {
            val sequenceImages = mutableListOf<MAPImage>()
            imagesDataStores.forEach { dataStore ->
                val images = dataStore.getImages(it.directory.name)
                if (images.isNotEmpty()) {
                    sequenceImages.addAll(images)
                }
            }
            sequences.add(MAPSequence(it.directory, sequenceImages))
        }

        // A directory with GPX files but no stored images is removed from the stores and from disk
        // here, not just left out of the result.
        sequences.forEach { mapSequence ->
            if (mapSequence.images.isEmpty()) {
                deleteSequence(mapSequence)
            }
        }

        return sequences.filter {
            it.images.isNotEmpty()
        }
    }

    @WorkerThread
    override suspend fun getSequence(parentFile: File, id: String): MAPSequence? {
        // If no directory found under parentFile has this id, null is returned and nothing is
        // deleted.
        val mapSequence = getFileBasedSequences(parentFile).find {
            it.id == id
        } ?: return null

        val sequenceImages = mutableListOf<MAPImage>()
        imagesDataStores.forEach { dataStore ->
            val images = dataStore.getImages(mapSequence.directory.name)
            if (images.isNotEmpty()) {
                sequenceImages.addAll(images)
            }
        }

        // An empty image list is returned as is; only getSequences and reloadSequence delete empty
        // sequences.
        return MAPSequence(mapSequence.directory, sequenceImages)
    }

    @WorkerThread
    override suspend fun reloadSequence(mapSequence: MAPSequence): MAPSequence? {
        // This walks the sequence's own directory, so at most that one sequence comes back. If it
        // had no images, getSequences has already deleted it and the result is null.
        val sequence = getSequences(mapSequence.directory.absoluteFile).firstOrNull()
        if (sequence == null) {
            return null
        } else {
            val sequenceImages = mutableListOf<MAPImage>()
            imagesDataStores.forEach { dataStore ->
                val images = dataStore.getImages(sequence.directory.name)
                if (images.isNotEmpty()) {
                    sequenceImages.addAll(images)
                }
            }
            return if (sequenceImages.isNotEmpty()) {
                MAPSequence(sequence.directory, sequenceImages)
            } else {
                deleteSequence(mapSequence)
                null
            }
        }
    }

    @WorkerThread
    override suspend fun deleteSequence(mapSequence: MAPSequence) {
        imagesDataStores.forEach { dataStore ->
            dataStore.deleteImages(mapSequence.directory.name)
        }
        FileUtils.cascadingDelete(mapSequence.directory)
    }

    /**
     * Retrieve recursively all sequence directories from a parent directory.
     *
     * @param root the parent directory
     * @return list of [MAPSequence] directories
     */
    private fun getFileBasedSequences(root: File): List<MAPSequence> {
        val seqStatusList: MutableList<MAPSequence> = ArrayList()
        // A root that is itself a sequence is not searched for nested sequences.
        if (isSequenceDir(root)) {
            seqStatusList.addAll(readSequence(root))
        } else {
            // listFiles returns null for a non-directory or an I/O error, which yields an empty
            // list.
            val innerDirs = root.listFiles() ?: return seqStatusList
            for (dir in innerDirs) {
                if (isSequenceDir(dir)) {
                    seqStatusList.addAll(readSequence(dir))
                } else if (dir.isDirectory) {
                    seqStatusList.addAll(getFileBasedSequences(dir))
                }
            }
        }
        return seqStatusList
    }

    private fun readSequence(dir: File): List<MAPSequence> {
        val seqStatusList: MutableList<MAPSequence> = ArrayList()
        if (!isSequenceDir(dir)) {
            return seqStatusList
        } else {
            // This may delete the directory before the listings below run.
            checkForDeletion(dir)
            val gpx = dir.list(Constants.FILTER_GPX)
            val images = dir.list(Constants.FILTER_IMAGES)
            // A null listing counts as no files.
            if ((gpx != null && gpx.isNotEmpty()) || (images != null && images.isNotEmpty())) {
                val sequence = MAPSequence(File(dir.absolutePath))
                seqStatusList.add(sequence)
            }
        }
        return seqStatusList
    }

    private fun isSequenceDir(dir: File?): Boolean {
        if (dir != null && dir.exists() && dir.isDirectory) {
            val dirName = dir.name
            // Names starting with a dot never count as sequences, even when they hold GPX files.
            if (dirName.startsWith(".")) {
                return false
            }
            val gpx = dir.list(Constants.FILTER_GPX)
            return gpx != null && gpx.isNotEmpty()
        }
        return false
    }

    /**
     * Deletes a directory that has no subdirectories and is either empty or holds one .json file.
     * For example, a directory holding only meta.json is deleted, and one holding meta.json and
     * a.jpg is kept.
     */
    private fun checkForDeletion(seqDir: File) {
        val filesList = seqDir.list()
        val dirs = seqDir.listFiles { obj: File -> obj.isDirectory }
        // If either listing fails and returns null, nothing is deleted.
        if (filesList != null && dirs != null && dirs.isEmpty()) {
            if (filesList.isEmpty()) {
                FileUtils.cascadingDelete(seqDir)
            } else if (filesList.size == 1) {
                val s = filesList[0]
                if (s.endsWith(".json")) {
                    FileUtils.cascadingDelete(seqDir)
                }
            }
        }
    }

}
