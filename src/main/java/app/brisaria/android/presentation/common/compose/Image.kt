package app.brisaria.android.presentation.common.compose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import app.brisaria.android.common.logger.BrisariaLogger

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.EmptySignature

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "RemoteImage"

/**
 * Ceiling on the decoded bitmap's byteCount: 30 * 1024 * 1024 = 31,457,280 bytes. At 4 bytes per
 * pixel, a 4000x3000 image needs 48,000,000 bytes and is rejected.
 */
private const val IMAGE_SIZE_MAX = 30 * 1024 * 1024

@Composable
fun RemoteImage(
    imageUrl: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = "Image",
    signatureKey: Key = EmptySignature.obtain(),
    debounce: Boolean = false,
    cachedImageSize: ImageSize? = null,
    sizeMultiplier: Float = 1f,
    errorContent: @Composable () -> Unit
) {
    // Holds the loaded bitmap, null until loading succeeds
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    BrisariaLogger.v(TAG, "load image $imageUrl")

    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // With debounce, loading starts on the IO dispatcher after a 200 ms delay
    if (debounce) {
        // The scope belongs to this composition, so a load still waiting out its delay is
        // cancelled when RemoteImage leaves the composition.
        coroutineScope.launch(Dispatchers.IO) {
            delay(200)
            loadImageFromUri(
                imageUrl,
                context,
                cachedImageSize,
                signatureKey,
                coroutineScope,
                bitmapState,
                sizeMultiplier
            )
        }
    } else loadImageFromUri(imageUrl, context, cachedImageSize, signatureKey, coroutineScope, bitmapState, sizeMultiplier)

    // Check if image bitmap is available
    val imageBitmap = bitmapState.value?.asImageBitmap()


    if (imageBitmap != null) {
        val bitmapPainter = remember(imageBitmap) { BitmapPainter(imageBitmap) }
        Image(
            painter = bitmapPainter,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else {
        // Shown until a bitmap arrives and after any failed load.
        errorContent()
    }
}


private fun loadImageFromUri(
    uri: String?,
    context: Context,
    cachedImageSize: ImageSize?,
    cacheSignatureKey: Key,
    coroutineScope: CoroutineScope,
    bitmapState: MutableState<Bitmap?>,
    sizeMultiplier: Float = 1f,
) {
    // Load image asynchronously
    Glide.with(context)
        .asBitmap()
        .priority(Priority.LOW)
        .let { builder ->
            cachedImageSize?.let {
                // Without an override, the no-argument CustomTarget asks for the original size, which
                // Glide leaves unscaled by sizeMultiplier. With cachedImageSize (on a retry, the
                // oversized bitmap's own size if none was given), decoding targets those dimensions
                // times sizeMultiplier instead.
                builder.override(it.width, it.height)
            } ?: builder
        }
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .signature(cacheSignatureKey)
        .load(uri)
        .sizeMultiplier(sizeMultiplier)
        .into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                // Update the bitmap state when the image is ready
                if (resource.byteCount > IMAGE_SIZE_MAX) {
                    // If the image size is too large, try loading it again with a smaller size
                    BrisariaLogger.v(
                        TAG,
                        "image size ${resource.byteCount} to large, reloading with $sizeMultiplier multiplier"
                    )
                    // The oversized bitmap is never stored. The retry overrides with an explicit
                    // size (the bitmap's own when no cachedImageSize was given), which halving
                    // sizeMultiplier scales in width and height, so each retry needs about a quarter
                    // of the bytes (1 -> 0.5 -> 0.25). Retries repeat until a result fits under
                    // IMAGE_SIZE_MAX.
                    loadImageFromUri(
                        uri,
                        context,
                        cachedImageSize ?: ImageSize(resource.width, resource.height),
                        cacheSignatureKey,
                        coroutineScope,
                        bitmapState,
                        sizeMultiplier / 2
                    )
                } else {
                    BrisariaLogger.v(
                        TAG,
                        "image loaded with size ${resource.byteCount}"
                    )
                    // The state write goes through the composition's coroutine scope, not directly
                    // from the Glide callback.
                    coroutineScope.launch {
                        bitmapState.value = resource
                    }
                }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Clear the bitmap on failure
                BrisariaLogger.v(TAG, "image load failed")
                // Resetting to null makes RemoteImage fall back to errorContent() after a failure.
                coroutineScope.launch {
                    bitmapState.value = null
                }
            }
        })
}
