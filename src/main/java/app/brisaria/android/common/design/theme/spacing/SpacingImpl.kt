package app.brisaria.android.common.design.theme.spacing

import androidx.compose.ui.unit.dp

/**
 * Single shared object; every value here is a multiple of 4 dp.
 */
internal object SpacingImpl : Spacing {
    override val XXS = 4.dp
    override val XS = 8.dp
    override val PreSmall = 12.dp
    override val Small = 16.dp
    override val Medium = 24.dp
    override val Large = 32.dp
    override val XL = 40.dp
    override val XXL = 64.dp
}
