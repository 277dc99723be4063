/*
 * Placement-step callback: inside the given PlacementScope it asks Measurer2.performLayout to
 * place the captured measurables using their matching placeables from the map.
 */
package app.brisaria.android.common.design.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class SnackbarConstraintLayout41(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeables: Map<Measurable, Placeable>,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(p1: Placeable.PlacementScope) =
        measurer.performLayout(p1, measurables, placeables)
}
