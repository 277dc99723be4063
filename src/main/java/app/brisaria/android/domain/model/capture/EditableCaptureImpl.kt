/*
 * Plain implementation of an editable capture that stores every constructor value, including the
 * SDK image list; it is not a data class and does not override equals, so instances compare by
 * identity.
 */
package app.brisaria.android.domain.model.capture

import com.brisaria.sdk.sequence.MLYImage

import java.util.TimeZone

internal class EditableCaptureImpl(
    override val id: String,
    override val state: Capture.Companion.CaptureState,
    override val captureTimestampMillis: Long,
    override val captureTimeZone: TimeZone,
    override val previewImage: Capture.Companion.ImageResource,
    override val imagesNumber: Int,
    override val distance: Float,
    override val location: LatLng?,
    override val errorCode: Capture.Companion.ErrorCode,
    override val images: List<MLYImage>,
) : EditableCapture
