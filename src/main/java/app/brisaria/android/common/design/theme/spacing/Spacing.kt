package app.brisaria.android.common.design.theme.spacing

import androidx.compose.ui.unit.Dp

interface Spacing {
    val XXS: Dp
    val XS: Dp
    /**
     * PreSmall sits between XS and Small, at 12 dp in SpacingImpl.
     */
    val PreSmall: Dp
    val Small: Dp
    val Medium: Dp
    val Large: Dp
    val XL: Dp
    val XXL: Dp
}
