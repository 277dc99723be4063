/*
 * Composable content for one pager page: it looks up the image at the page index in the captured
 * UI state and draws it full width in a 4:3 frame.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import app.brisaria.android.presentation.common.compose.ImageSize
import app.brisaria.android.presentation.common.compose.RemoteImage

import com.bumptech.glide.signature.ObjectKey
import com.brisaria.sdk.sequence.MLYImage

class PagerImageContent(
    private val uiState: LocalCaptureDetailsImageEditViewModel.CaptureDetailsImageEditUiState
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, index: Int) {
        // 4:3 image frame
        val modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)

        // The index must lie within the images list, otherwise this lookup throws.
        val image: MLYImage = uiState.images[index]
        // Keying the cache signature on the rotation degrees makes a rotated image reload instead
        // of reusing the cached one; load errors show nothing.
        RemoteImage(
            imageUrl = image.path,
            modifier = modifier,
            contentScale = ContentScale.FillWidth,
            contentDescription = "Image",
            signatureKey = ObjectKey(image.rotationDegrees),
            cachedImageSize = ImageSize.DEFAULT_IMAGE_SIZE,
            errorContent = { },
        )
    }
}
