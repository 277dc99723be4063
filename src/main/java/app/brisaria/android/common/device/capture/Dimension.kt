/*
 * Holds a width and height with the derived pixel count, width-to-height ratio and whole
 * megapixels. Sizes can be ordered or sorted by pixel count, or matched by how close their ratios
 * are.
 */
package app.brisaria.android.common.device.capture

import java.util.Comparator
import kotlin.math.abs

class Dimension(
    val width: Int = 0,
    val height: Int = 0
) : Comparator<Dimension> {

    /**
     * Multiplied as Long so large sizes can't overflow Int. For example, 1920x1080 gives
     * 2,073,600, and megaPix truncates that to 2.
     */
    val resolution: Long = width.toLong() * height
    val aspect: Float = width.toFloat() / height
    val megaPix: Int = (resolution / 1_000_000).toInt()

    override fun toString(): String = "[$width, $height]"

    override fun compare(lhs: Dimension, rhs: Dimension): Int {
        return lhs.resolution.compareTo(rhs.resolution)
    }

    fun isSameAspect(dimension: Dimension, diff: Float): Boolean =
        isSameAspect(this, dimension, diff)

    fun isWithinAspect(aspect: Float, diff: Float): Boolean =
        abs(this.aspect - aspect) <= diff

    companion object {
        fun sorted(sizes: List<Dimension>): List<Dimension> =
            sizes.sortedBy { it.resolution }

        fun isSameAspect(d1: Dimension, d2: Dimension, diff: Float): Boolean =
            abs(d1.aspect - d2.aspect) < diff
    }
}
