package app.brisaria.android.common.device.phone

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.brisaria.android.common.BuildConfigProxy
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.capture.Capture
import com.facebook.storage.external.store.Configuration
import com.facebook.storage.external.store.ExternalStore
import com.brisaria.app.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException

private const val TAG = "ActivityUtils"

/**
 * Opens the storage settings of the device
 */
fun openStorageSettings(activity: Activity) = with(activity) {
    val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
    // Resolving first keeps a missing storage screen from reaching startActivityForResult; when
    // nothing resolves, general settings open instead.
    if (checkActivityExists(intent, packageManager)) {
        try {
            startActivityForResult(intent, 0)
        } catch (exp: ActivityNotFoundException) {
            // Some OEMs don't follow the specification to have an activity listen to
            // this activity type. Just open normal settings in case they don't.
            BrisariaLogger.d("PhoneUtils", "Internal storage activity not found")
            openSettings()
        }
    } else {
        openSettings()
    }
}

/**
 * resolveActivity returns null when no installed activity matches the intent.
 */
private fun checkActivityExists(intent: Intent, pm: PackageManager): Boolean =
    intent.resolveActivity(pm) != null

/**
 * Opens the settings of the device
 */
fun Activity.openSettings() {
    val intent = Intent(Settings.ACTION_SETTINGS)
    startActivityForResult(intent, 0)
}

/**
 * Opens the location settings of the phone
 */
fun openLocationSettings(activity: Activity) = with(activity) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    startActivityForResult(intent, 0)
}

/**
 * Opens an email app.
 */
fun Activity.openEmail() {
    // Opens the launcher entry of whatever app has the email category; if none resolves, nothing
    // happens.
    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
    if (checkActivityExists(intent, packageManager)) {
        startActivity(intent)
    }
}

/**
 * Shares the given image.
 * @param imageId The image ID.
 */
fun Activity.shareImage(imageId: String) {
    val i = Intent(Intent.ACTION_SEND)
    i.type = "text/plain"
    i.putExtra(
        Intent.EXTRA_TEXT,
        BuildConfigProxy.DOMAIN + "/map/im/" + imageId,
    )
    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_caption))
    startActivity(Intent.createChooser(i, resources.getText(R.string.send_to)))
}

/**
 * Shares the given image.
 * @param image The image's resource to be shared.
 */
fun Activity.shareImage(image: Capture.Companion.ImageResource) {

    val imageFile = File(image.uri)

    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    // Assigning flags replaces any others; the read grant lets the receiving app open the content
    // URI.
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

    try {
        // The authority must match the FileProvider declared for this app; a file outside its
        // configured paths throws and falls back below.
        val imageUri = FileProvider.getUriForFile(
            this,
            "com.brisaria.app.fileprovider",
            imageFile,
        )
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        intent.type = "image/*"
        startActivity(intent)
    } catch (e: RuntimeException) {
        // Fall back to a URI obtained from the media scanner or the raw path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The share starts only from the scan callback, after the scanner has given a URI for
            // the path.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(image.uri),
                arrayOf<String>(),
            ) { _, uri ->
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/*"
                startActivity(intent)
            }
        } else {
            // Below Q the raw path itself is shared as the URI.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image.uri))
            intent.type = "image/*"
            startActivity(intent)
        }
    }
}

/**
 * Opens the given URL.
 * @param url The url to be opened.
 */
fun Context.openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    // Needed because this Context may not be an Activity, so there is no task to start in.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        startActivity(intent)
    } catch (e: java.lang.RuntimeException) {
        BrisariaLogger.i(TAG, "No activity to open URL", e)
    }
}

/**
 * Saves the given images to the disk.
 * @param images The images to be saved.
 */
fun saveImagesToDisk(context: Context, images: List<Capture.Companion.ImageResource>) = with(context) {
    val externalStore =
        ExternalStore(this, Configuration.get(4))
    for (image in images) {
        val infile = File(image.uri)
        val name = infile.name
        // The extension comes from the path, e.g. "/x/img_1.jpg" gives "jpg".
        val extension = MimeTypeMap.getFileExtensionFromUrl(image.uri)
        val resource =
            externalStore.write(name, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
        // A failed image is logged and the loop goes on with the rest; commitWrite runs only after
        // the whole stream was written.
        try {
            FileInputStream(infile).use { resource.writeFromStream(it) }
            resource.commitWrite()
        } catch (e: IOException) {
            BrisariaLogger.e(TAG, "Failed to write the image to disk", e)
        }
    }
}
