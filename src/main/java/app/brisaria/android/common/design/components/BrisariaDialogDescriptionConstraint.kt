/*
 * Stretches the dialog description across the parent's width and places it a small spacing below
 * the title reference passed in, which must belong to the same constraint set.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

class BrisariaDialogDescriptionConstraint(
    private val title: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.start.linkTo(constrain.parent.start)
        constrain.end.linkTo(constrain.parent.end)
        constrain.top.linkTo(title.bottom, margin = brisariaSpacing.small)
    }
}
