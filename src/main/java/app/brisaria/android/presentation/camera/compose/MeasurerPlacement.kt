package app.brisaria.android.presentation.camera.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

/**
 * Placement block for ConstraintLayout measurement
 *
 * Wraps [Measurer2] to handle the final layout placement phase
 */
class MeasurerPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: MutableMap<Measurable, Placeable?>,
) : (Placeable.PlacementScope) -> Unit {
    /**
     * Places each measurable with its entry in placeableMap. performLayout is a member extension
     * of Measurer2, hence with(measurer).
     */
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) {
            scope.performLayout(measurables, placeableMap)
        }
    }
}
