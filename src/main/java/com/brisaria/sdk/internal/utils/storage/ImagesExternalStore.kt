/*
 * Stores capture images in shared external storage, through MediaStore on Android Q and later and
 * through plain file paths on older releases. Every image lands in
 * Pictures/Brisaria/<captureName>/Brisaria-<timestamp>/, and both the read and delete paths
 * rebuild that same prefix. Reading and deleting work on the whole capture folder, so all
 * timestamped subfolders are covered. When preferSDCard is set, the removable volume is read first
 * and deleted along with primary storage. The date formatter in the companion is shared by all
 * instances and is used only under its own lock.
 */
package com.brisaria.sdk.internal.utils.storage

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.brisaria.sdk.Constants
import com.brisaria.sdk.internal.filemanager.FileUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat

class ImagesExternalStore(
    val context: Context,
    private val preferSDCard: Boolean) : ImagesDataStore {

  @WorkerThread
  override suspend fun getImages(captureName: String): List<File> {
    val imageList = ArrayList<File>()
    // The SD card result wins outright. Primary storage is searched only when the preferred volume
    // yields nothing, so the two lists are never merged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (preferSDCard) {
        imageList += getImages(captureName, true)
      }
    } else {
      if (preferSDCard) {
        imageList += getLegacyImages(captureName, true)
      }
    }
    if (imageList.isNotEmpty()) {
      return imageList
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      imageList += getImages(captureName, false)
    } else {
      imageList += getLegacyImages(captureName, false)
    }
    return imageList
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  @WorkerThread
  private suspend fun getImages(
      captureName: String,
      useSDCard: Boolean
  ): MutableList<File> {
    val imageList = ArrayList<File>()
    val resolver = context.contentResolver
    // The trailing "/%" matches every timestamped subfolder under the capture, for example
    // Pictures/Brisaria/<captureName>/Brisaria-03.07.14.05.09/. Rows come back with the oldest
    // modified first.
    val cursor = resolver.query(
        getUri(useSDCard),
        arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH),
        "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
        arrayOf(Environment.DIRECTORY_PICTURES + "/" + parentDirectoryName + "/" + captureName + "/%"),
        "${MediaStore.MediaColumns.DATE_MODIFIED} ASC"
    )
    cursor?.use {
      val dataColumn = it.getColumnIndex(MediaStore.MediaColumns.DATA)
      while (it.moveToNext()) {
        imageList.add(File(it.getString(dataColumn)))
      }
    }
    return imageList
  }

  /**
   * Looks up the file path of a row just inserted into MediaStore by its display name. It returns
   * the oldest match, or null when the query finds nothing or the cursor is null.
   */
  @RequiresApi(Build.VERSION_CODES.Q)
  @WorkerThread
  private suspend fun getImage(
      name: String,
      uri: Uri
  ): File? {
    val imageList = ArrayList<File>()
    val resolver = context.contentResolver
    val cursor = resolver.query(
        uri,
        arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME),
        "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
        arrayOf(name),
        "${MediaStore.MediaColumns.DATE_MODIFIED} ASC"
    )
    cursor?.use {
      val dataColumn = it.getColumnIndex(MediaStore.MediaColumns.DATA)
      while (it.moveToNext()) {
        imageList.add(File(it.getString(dataColumn)))
      }
    }
    return imageList.firstOrNull()
  }

  @WorkerThread
  private suspend fun getLegacyImages(captureName: String, useSDCard: Boolean): List<File> {
    val captureRootFile =
        File(getLegacyUri(useSDCard).path + "/" + parentDirectoryName + "/" + captureName)
    return getImagesFromFile(captureRootFile)
  }

  /**
   * Collects images at this level that pass Constants.FILTER_IMAGES, then recurses into each
   * subdirectory. A missing or unreadable folder makes listFiles return null, which yields an
   * empty list instead of an exception.
   */
  private fun getImagesFromFile(file: File): List<File> {
    val list = ArrayList<File>()
    file.listFiles(Constants.FILTER_IMAGES)?.let { list.addAll(it) }
    file.listFiles()?.filter { it.isDirectory }?.forEach { list.addAll(getImagesFromFile(it)) }
    return list
  }

  @WorkerThread
  @Throws(IOException::class)
  override suspend fun saveImage(
      captureName: String,
      captureTimeStamp: Long,
      imageName: String,
      mimeType: String,
      image: ByteArray
  ): String {
    // The timestamp folder is computed once so that both storage branches place the image in the
    // same subfolder name.
    val publicDirectoryCaptureName = generatePublicDirectoryCaptureName(captureTimeStamp)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val contentValues = ContentValues()
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      val resolver = context.contentResolver
      contentValues.put(
          MediaStore.MediaColumns.RELATIVE_PATH,
          Environment.DIRECTORY_PICTURES + "/" + parentDirectoryName + "/" + captureName + "/" + publicDirectoryCaptureName
      )
      // A null URI from insert means MediaStore refused the row. The method then reports failure
      // with an empty string rather than throwing.
      val uri = resolver.insert(getUri(preferSDCard), contentValues)
      if (uri != null) {
        resolver.openOutputStream(uri)?.use { it.write(image) }
      } else {
        // Couldn't save to Android public directory
        return ""
      }
      // The path is read back from MediaStore instead of being built by hand, because on Q and
      // later the volume decides the real location. It is still empty if the lookup finds nothing.
      return getImage(imageName, uri)?.path ?: ""
    } else {
      val pictureDir = File(
          getLegacyUri(preferSDCard).path + "/" + parentDirectoryName + "/" + captureName + "/" + publicDirectoryCaptureName)
      // The result of mkdirs is not checked. If the folder could not be created, writeBytes throws
      // the IOException that the signature declares.
      if (!pictureDir.exists()) {
        pictureDir.mkdirs()
      }
      val imageFile = File(pictureDir, imageName)
      imageFile.writeBytes(image)
      return imageFile.path
    }
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  private fun getUri(useSDCard: Boolean): Uri {
    val volumeName =
        if (useSDCard) {
          // Picks the last volume that is not primary storage. With a primary and one removable
          // volume, the removable one is chosen. With only primary storage, the query falls back
          // to primary, so SD and non-SD lookups hit the same volume.
          MediaStore.getExternalVolumeNames(context).lastOrNull {  it != MediaStore.VOLUME_EXTERNAL_PRIMARY} ?: MediaStore.VOLUME_EXTERNAL_PRIMARY
        } else {
          MediaStore.VOLUME_EXTERNAL_PRIMARY
        }
    return MediaStore.Images.Media.getContentUri(volumeName)
  }

  private fun getLegacyUri(useSDCard: Boolean): Uri {
    if (useSDCard && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // externalMediaDirs is walked from its end so that secondary storage is tried before the
      // primary entry. The first directory FileUtils reports as writable wins.
      context.externalMediaDirs.reversed().forEach { externalFilesDir ->
        if (FileUtils.canWriteDirectory(externalFilesDir)) {
          return Uri.fromFile(externalFilesDir)
        }
      }
    }
    // Fallback to here
    val publicDirectory =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    return Uri.fromFile(publicDirectory)
  }

  @WorkerThread
  override suspend fun deleteImages(captureName: String) {
    // With preferSDCard, both volumes are cleared, because images may exist on either one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (preferSDCard) {
        deleteImages(captureName, true)
      }
      deleteImages(captureName, false)
    } else {
      if (preferSDCard) {
        deleteLegacyImages(captureName, true)
      }
      deleteLegacyImages(captureName, false)
    }
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  @WorkerThread
  private suspend fun deleteImages(captureName: String, useSDCard: Boolean) {
    // The first listed image is only used to locate the capture folder on disk. When no image is
    // found, `it` is null and no folder cascade happens, but the MediaStore delete below still
    // runs.
    getImages(captureName).firstOrNull().let {
      var captureRootFile = findCaptureRootFile(it, captureName)
      // Deletes MediaStore rows whose file path contains /Brisaria/<captureName>/. escapeLike
      // makes % and _ in the name literal, so a capture "trip_1" is matched as "trip\_1" and does
      // not also match "tripX1".
      context.contentResolver.delete(
          getUri(useSDCard),
          "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'",
          arrayOf("%/" + parentDirectoryName + "/" + escapeLike(captureName) + "/%"))
      if (captureRootFile != null) {
        // Removes whatever is left on disk under the capture folder after the MediaStore rows are
        // gone, including empty timestamp folders.
        FileUtils.cascadingDelete(captureRootFile)
      }
    }
  }

  private suspend fun deleteLegacyImages(captureName: String, useSDCard: Boolean) {
    val captureRootFile =
        File(getLegacyUri(useSDCard).path + "/" + parentDirectoryName + "/" + captureName)
    FileUtils.cascadingDelete(captureRootFile)
  }

  /**
   * Walks up the parents of an image file until it reaches the folder whose name equals the
   * capture. For .../Brisaria/trip/Brisaria-03.07.14.05.09/a.jpg with captureName "trip", this
   * returns .../Brisaria/trip. It returns null if no ancestor matches.
   */
  private fun findCaptureRootFile(file: File?, captureName: String): File? {
    if (file != null) {
      if (file.name == captureName) {
        return file
      } else {
        return findCaptureRootFile(file.parentFile, captureName)
      }
    }
    return null
  }

  /**
   * Backslashes are doubled first. Otherwise the backslashes added for % and _ would themselves be
   * escaped again.
   */
  private fun escapeLike(value: String): String =
      value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

  private fun generatePublicDirectoryCaptureName(captureTimeStamp: Long): String {
    // The year is not included, and the default time zone applies. A capture at 14:05:09 on 7
    // March gives "Brisaria-03.07.14.05.09".
    return "Brisaria-" + synchronized(directoryDateFormat) { directoryDateFormat.format(captureTimeStamp) }
  }

  companion object {
    private const val TAG = "CaptureExternalStore"
    @SuppressLint("SimpleDateFormat")
    private val directoryDateFormat = SimpleDateFormat("MM.dd.HH.mm.ss")
    private const val parentDirectoryName = "Brisaria"
  }
}
