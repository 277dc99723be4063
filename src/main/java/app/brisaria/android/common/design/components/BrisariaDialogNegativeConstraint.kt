/*
 * Places the negative button using only the positive button's reference, so it moves whenever the
 * positive button does.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

class BrisariaDialogNegativeConstraint(
    private val positive: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        // Sits to the left of the positive button, vertically aligned with it
        constrain.end.linkTo(positive.start, margin = brisariaSpacing.small)
        // Linking both top and bottom to the positive button centres it vertically on that button,
        // even when their heights differ.
        constrain.top.linkTo(positive.top)
        constrain.bottom.linkTo(positive.bottom)
    }
}
