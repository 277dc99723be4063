/*
 * Pins the positive button to the parent's end edge, a medium spacing below the description. It
 * sets no start edge, so it stays at the end edge and the negative button lines up beside it.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

class BrisariaDialogPositiveConstraint(
    private val description: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.end.linkTo(constrain.parent.end)
        constrain.top.linkTo(description.bottom, margin = brisariaSpacing.medium)
    }
}
