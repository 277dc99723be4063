/*
 * Holds the spacing scale as fixed dp steps from 4 to 64, plus lowercase getters that return the
 * same capitalised values.
 */
package app.brisaria.android.common.design.theme.spacing

import androidx.compose.ui.unit.dp

object BrisariaSpacing : Spacing {
    override val XXS = 4.dp
    override val XS = 8.dp
    override val preSmall = 12.dp
    override val small = 16.dp
    override val medium = 24.dp
    override val large = 32.dp
    override val XL = 40.dp
    override val XXL = 64.dp

    /**
     * The screens also read the capitalised sizes under these spellings.
     */
    val xxs get() = XXS
    /**
     * The default JVM getter name here would be getXXS, the same as for XXS, so JvmName gives it
     * another; xS is renamed for the same reason against XS.
     */
    val xXS @JvmName("getXXSAlias") get() = XXS
    val xs get() = XS
    val xS @JvmName("getXSAlias") get() = XS
    val xxl get() = XXL
}
