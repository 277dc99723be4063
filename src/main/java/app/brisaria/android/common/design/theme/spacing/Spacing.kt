package app.brisaria.android.common.design.theme.spacing

import androidx.compose.ui.unit.Dp

interface Spacing {
    val XXS: Dp
    val XS: Dp
    /**
     * preSmall sits between XS and small, at 12 dp in BrisariaSpacing.
     */
    val preSmall: Dp
    val small: Dp
    val medium: Dp
    val large: Dp
    val XL: Dp
    val XXL: Dp
}
