package com.brisaria.sdk.filemanager

import com.brisaria.sdk.internal.filemanager.FileUtils
import com.brisaria.sdk.internal.utils.Utils
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.MAPSequenceGetterObserver

import java.io.File
import java.io.FilenameFilter
import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Provides convenience methods for dealing with sequences stored on local storage.
 */
object MAPFileManager {
    /**
     * Filename for the status file in a sequence directory.
     * @see FILTER_STATUS_FILE
     */
    const val STATUS_FILENAME = "status.json"

    /**
     * Returns a File-System filter that filters image files.
     */
    @JvmField
    val FILTER_IMAGES: FilenameFilter =
        FilenameFilter { _, filename ->
            filename.lowercase(Locale.US).endsWith(".jpg") ||
                filename.lowercase(Locale.US).endsWith(".png")
        }

    /**
     * Returns a File-System filter that filters GPX files.
     */
    @JvmField
    val FILTER_GPX: FilenameFilter =
        FilenameFilter { _, filename ->
            filename.lowercase(Locale.US).endsWith(".gpx")
        }

    /**
     * Returns a File-System filter that filters the status file in a sequence.
     */
    @JvmField
    val FILTER_STATUS_FILE: FilenameFilter =
        FilenameFilter { _, filename ->
            filename.lowercase(Locale.US) == STATUS_FILENAME
        }

    /**
     * Comparator used for sorting sequences by last modified date, newest first.
     */
    @JvmField
    val SEQUENCE_COMPARATOR: Comparator<MAPSequence> =
        Comparator { s1, s2 -> s2.directory.lastModified().compareTo(s1.directory.lastModified()) }

    /**
     * Cascading removal of a sequence.
     * This deletes the directory of a sequence.
     *
     * @param mapSequence The sequence to remove.
     */
    @JvmStatic
    fun deleteSequence(mapSequence: MAPSequence?) {
        // Everything under the directory is deleted. A null sequence hands a null directory on to
        // cascadingDelete.
        FileUtils.cascadingDelete(mapSequence?.directory)
    }

    /**
     * All sequence located in the sequences path will be handled asynchronously and
     * then returned to the provided observer.
     *
     * @param sequencesPath the given path.
     * @param sequenceGetterObserver the given observer.
     */
    @JvmStatic
    fun getSequencesAsync(sequencesPath: File?, sequenceGetterObserver: MAPSequenceGetterObserver?) {
        // This returns at once, and results reach the observer later. Null arguments are passed on
        // unchecked.
        Utils.getSequencesWithObserver(sequencesPath, sequenceGetterObserver)
    }

    /**
     * Returns a list of sequences on local storage.
     *
     * @param sequencesPath the given path.
     * @return MAPSequences the found sequences.
     */
    @JvmStatic
    fun getSequences(sequencesPath: File): List<MAPSequence> {
        // This runs on the caller's thread until the scan ends. SEQUENCE_COMPARATOR is not applied
        // here, so the order is whatever Utils.getSequences returns.
        return Utils.getSequences(sequencesPath)
    }

    /**
     * Checks the sequences in the given path and removes the broken ones.
     *
     * @param sequencesPath the given path.
     */
    @JvmStatic
    fun checkAndDeleteBrokenSequences(sequencesPath: File) {
        // Which sequences count as broken is decided by Utils. Matching sequences are removed from
        // disk.
        Utils.checkAndDeleteBrokenSequences(sequencesPath)
    }
}
