/*
 * Pins the dialog title to the parent's top edge across its full width, making it the anchor for
 * the description and buttons.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope

object BrisariaDialogTitleConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.start.linkTo(constrain.parent.start)
        constrain.end.linkTo(constrain.parent.end)
        constrain.top.linkTo(constrain.parent.top)
    }
}
