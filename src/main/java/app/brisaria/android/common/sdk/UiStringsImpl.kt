/*
 * Supplies the upload SDK's notification and progress texts from the app's string and plural
 * resources. It does one lookup per call and caches nothing, so each text follows the resources
 * that are current when it is asked for.
 */
package app.brisaria.android.common.sdk

import android.content.Context
import android.content.res.Resources

import androidx.compose.runtime.internal.StabilityInferred

import com.brisaria.app.R
import com.brisaria.sdk.ui.UiStrings

@StabilityInferred(parameters = 0)
class UiStringsImpl(private val context: Context) : UiStrings {

    /**
     * A getter rather than a stored field, so resources are read from the context on every access.
     */
    private val res: Resources
        get() = context.resources

    override fun getUploadProgressString(uploaded: Int, total: Int): String {
        // uploaded and total fill the string's format arguments in that order.
        return res.getString(R.string.uploading_bytes_count, uploaded, total)
    }

    override fun getNotificationUploadedTitle(): String {
        return res.getString(R.string.notification_upload_start_title)
    }

    override fun getNotificationUploadedDescription(): String {
        return res.getString(R.string.notification_uploading_description)
    }

    override fun getUploadDoneNotification(images: Int): String {
        // images only selects the plural form and is not passed as a format argument.
        return res.getQuantityString(R.plurals.notification_upload_done, images)
    }

    override fun getUploadWithErrorsNotification(): String {
        return res.getString(R.string.notification_upload_dene_with_errors)
    }

    override fun getUploadFinishedNotification(): String {
        return res.getString(R.string.notification_upload_finished_title)
    }

    override fun getUploadFinishedTicker(): String {
        return res.getString(R.string.notification_upload_finished_ticker)
    }

    override fun getUploadTitleFirstRow(): String {
        return res.getString(R.string.notification_uploading_title_first_row)
    }

    override fun getCancelString(): String {
        return res.getString(R.string.cancel)
    }

    override fun getUploadingInProgressString(): String {
        return res.getString(R.string.uploading_in_progress)
    }
}
