/*
 * Builds the constraints for a snackbar's middle element. It sits between the icon and the action,
 * and uses the parent edges when either of them is hidden. It goes below the title when a title is
 * shown, and its width fills the space left.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class SnackbarConstraints(
    private val iconDisplayed: Boolean,
    private val icon: ConstrainedLayoutReference,
    private val actionDisplayed: Boolean,
    private val action: ConstrainedLayoutReference,
    private val titleDisplayed: Boolean,
    private val title: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    /**
     * Because this implements Function1, an instance can be passed where a ConstrainScope block is
     * expected.
     */
    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        linkTo(
            if (iconDisplayed) icon.end else parent.start,
            if (actionDisplayed) action.start else parent.end
        )
        top.linkTo(if (titleDisplayed) title.bottom else parent.top)
        width = Dimension.fillToConstraints
    }
}
