/*
 * Helpers for upload screens: one loads an image file into an ImageView through Glide, and the
 * other shows a date as text or hides the field.
 */
package app.brisaria.android.old.upload

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.brisaria.app.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UploadViewUtils {
    fun setSrcForImageView(imageView: ImageView, imageFilePath: File) {
        // Clears Glide's whole memory cache before each load, so the file is read again instead of
        // being served from memory.
        Glide.get(imageView.context).clearMemory()
        Glide.with(imageView.context)
            .load(imageFilePath)
            .fallback(R.drawable.ic_empty_avatar)
            .error(R.drawable.ic_empty_avatar)
            .thumbnail(0.1f)
            .into(imageView)
    }

    fun setDateForSeq(textView: TextView, date: Date?) {
        // Uses English month names and 24-hour time, whatever the device locale.
        val dateFormat = SimpleDateFormat("MMMM d, yyyy HH:mm", Locale.US)
        if (date != null) {
            textView.text = dateFormat.format(date)
        } else {
            textView.visibility = View.GONE
        }
    }
}
