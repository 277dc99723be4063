/*
 * Builds the dialog layout by creating references for four layout IDs and chaining their
 * constraints. The title sits at the top, the description below it, the positive button below the
 * description, and the negative button beside the positive one.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstraintSetScope

object BrisariaDialogConstraintSet : (ConstraintSetScope) -> Unit {
    override fun invoke(constraintSet: ConstraintSetScope) {
        // These ID strings must match the layoutId given to each composable, or that composable
        // gets no constraints.
        val title = constraintSet.createRefFor("title")
        val description = constraintSet.createRefFor("description")
        val negativeButton = constraintSet.createRefFor("negative button")
        val positiveButton = constraintSet.createRefFor("positive button")
        with(constraintSet) {
            constrain(title, BrisariaDialogTitleConstraint)
            constrain(description, BrisariaDialogDescriptionConstraint(title))
            constrain(positiveButton, BrisariaDialogPositiveConstraint(description))
            constrain(negativeButton, BrisariaDialogNegativeConstraint(positiveButton))
        }
    }
}
