/*
 * Declares the seven rounded-corner shapes of the design language, from none up to a circle, read
 * by size name.
 */
package app.brisaria.android.common.design.theme.shapes

import androidx.compose.foundation.shape.RoundedCornerShape

interface BrisariaShape {
    val none: RoundedCornerShape
    val extraSmall: RoundedCornerShape
    val small: RoundedCornerShape
    val medium: RoundedCornerShape
    val large: RoundedCornerShape
    val extraLarge: RoundedCornerShape
    val circleShape: RoundedCornerShape
}
