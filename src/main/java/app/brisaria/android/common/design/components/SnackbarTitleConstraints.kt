/*
 * Builds the title's constraints and picks its horizontal anchors by what is shown. Its start
 * follows the icon's end when the icon is visible, else the parent start. Its end stops at the
 * action's start when the action is visible, else the parent end.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class SnackbarTitleConstraints(
    private val iconVisible: Boolean,
    private val iconRef: ConstrainedLayoutReference,
    private val actionVisible: Boolean,
    private val actionRef: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.linkTo(
            start =
                if (iconVisible) {
                    iconRef.end
                } else {
                    constrainScope.parent.start
                },
            end =
                if (actionVisible) {
                    actionRef.start
                } else {
                    constrainScope.parent.end
                },
        )
        constrainScope.top.linkTo(constrainScope.parent.top)
        // fillToConstraints makes the width span the gap between those anchors instead of wrapping
        // the text.
        constrainScope.width = Dimension.Companion.fillToConstraints
    }
}
