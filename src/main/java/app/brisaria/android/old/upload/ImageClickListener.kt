/*
 * Wraps a callback that receives the file of a tapped image.
 */
package app.brisaria.android.old.upload

import java.io.File

class ImageClickListener(
    val clickListener: (file: File) -> Unit
) {
    fun onClick(imagePath: File) {
        clickListener.invoke(imagePath)
    }
}
