/*
 * Named corner shapes share one object behind the BrisariaShape contract, so screens pick a size
 * by name and every preset, the circle included, is typed as RoundedCornerShape.
 */
package app.brisaria.android.common.design.theme.shapes

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object BrisariaShapes : BrisariaShape {
    /**
     * Sizes step 0, 4, 8, 12, 16 and 28 dp; none gives square corners while keeping the
     * RoundedCornerShape type.
     */
    override val none = RoundedCornerShape(0.dp)
    override val extraSmall = RoundedCornerShape(4.dp)
    override val small = RoundedCornerShape(8.dp)
    override val medium = RoundedCornerShape(12.dp)
    override val large = RoundedCornerShape(16.dp)
    override val extraLarge = RoundedCornerShape(28.dp)
    /**
     * CircleShape is itself a RoundedCornerShape at 50 percent, so this assignment type-checks and
     * the corners always stay half the shorter side.
     */
    override val circleShape: RoundedCornerShape = CircleShape
}
