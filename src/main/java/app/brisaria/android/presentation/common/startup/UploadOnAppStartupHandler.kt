/*
 * Tracks whether the app was opened through the upload launcher shortcut, and adds or removes that
 * shortcut. initialize reads a boolean extra from the launch intent, and startUploadOnAppStart
 * reports it until onUploadOnAppStart is called. After that call the getter stays false for the
 * object's lifetime, even if initialize runs again. setStartUploadOnAppStartShortcut builds a
 * shortcut whose intent carries the same extra key, so opening the app from it makes initialize
 * see true.
 */
package app.brisaria.android.presentation.common.startup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.brisaria.android.common.logger.BrisariaLogger
import com.brisaria.app.R

object UploadOnAppStartupHandler {
    const val UPLOAD_ON_APP_START_DESTINATION_DEEP_LINK = "brisaria://brisaria/homepage"
    private const val START_UPLOAD_ON_APP_START_KEY = "start_upload_on_app_start_key"
    private const val SHORTCUT_ID_UPLOAD = "upload_shortcut"
    private const val TAG = "UploadOnAppStartupHandler"

    private var _startUploadOnAppStart: Boolean = false
    private var hasUploadedBeenTriggered: Boolean = false

    fun initialize(startIntent: Intent) {
        // A launch intent without extras, or without this key, yields false.
        _startUploadOnAppStart =
            startIntent.getExtras()?.getBoolean(UploadOnAppStartupHandler.START_UPLOAD_ON_APP_START_KEY) ?: false
    }

    val startUploadOnAppStart: Boolean
        get() = (_startUploadOnAppStart && !hasUploadedBeenTriggered)

    fun onUploadOnAppStart() {
        hasUploadedBeenTriggered = true
    }

    fun setStartUploadOnAppStartShortcut(hasUploads: Boolean, context: Context) {
        // The literal key matches START_UPLOAD_ON_APP_START_KEY, which initialize reads, and the
        // component targets the activity that is expected to call initialize.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("brisaria://brisaria/homepage"))
        intent.putExtra("start_upload_on_app_start_key", true)
        intent.setPackage("com.brisaria.app")
        intent.setClassName(context, "app.brisaria.android.presentation.TabbedMainActivity")

        val shortcut = ShortcutInfoCompat.Builder(context, "upload_shortcut")
            .setShortLabel(context.getString(R.string.shortcut_label_short_upload))
            .setLongLabel(context.getString(R.string.shortcut_label_long_upload))
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_upload))
            .setIntent(intent)
            .build()

        // With uploads the shortcut is pushed, otherwise it is removed by its id; any failure is
        // only logged as a warning and not rethrown.
        try {
            if (hasUploads) {
                ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
            } else {
                ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("upload_shortcut"))
            }
        } catch (e: Exception) {
            BrisariaLogger.w(TAG, "Exception during pushing or removing shortcut", e)
        }
    }
}
