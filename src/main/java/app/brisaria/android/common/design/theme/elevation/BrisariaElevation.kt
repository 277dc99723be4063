package app.brisaria.android.common.design.theme.elevation

import androidx.compose.ui.unit.Dp

/*
Interface abstraction for Brisaria Design language elevation values
 */
interface BrisariaElevation {
    val navDrawer: Dp
    // Cards
    val card1: Dp
    /**
     * Number suffixes on the card and button names give the elevation in dp.
     */
    val card4: Dp
    val card8: Dp
    val snackbar: Dp
    val fab: Dp

    // Buttons
    val button2: Dp
    val button4: Dp
    val button8: Dp
    val dialog: Dp

    /** Lets the values be read as BrisariaElevation.card8 as well. */
    companion object : BrisariaElevation by BrisariaElevationImpl()
}
