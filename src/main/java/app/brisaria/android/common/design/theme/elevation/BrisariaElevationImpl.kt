package app.brisaria.android.common.design.theme.elevation

import androidx.compose.ui.unit.dp

/*
Base class implementation for Brisaria Design language elevation values
 */
class BrisariaElevationImpl : BrisariaElevation {
    override val navDrawer = 16.dp
    // Cards
    override val card1 = 1.dp
    /**
     * card4 and button4, card8 and button8 share values but are separate properties, so changing
     * one leaves the other unchanged.
     */
    override val card4 = 4.dp
    override val card8 = 8.dp
    override val snackbar = 12.dp
    override val fab = 6.dp

    // Buttons
    override val button2 = 2.dp
    override val button4 = 4.dp
    override val button8 = 8.dp
    override val dialog = 24.dp
}
