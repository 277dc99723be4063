package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class SnackbarConstraintsLambda13(
    private val iconVisible: Boolean,
    private val iconRef: ConstrainedLayoutReference,
    private val actionVisible: Boolean,
    private val actionRef: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(p1: ConstrainScope) {
        // Starts after the icon and ends before the action when each is visible, otherwise at the
        // parent edges.
        p1.linkTo(
            start =
                if (iconVisible) {
                    iconRef.end
                } else {
                    p1.parent.start
                },
            end =
                if (actionVisible) {
                    actionRef.start
                } else {
                    p1.parent.end
                },
        )
        // Only the top is linked, so the element aligns to the top instead of centring.
        p1.top.linkTo(p1.parent.top)
        // Takes the whole width between the start and end anchors chosen above.
        p1.width = Dimension.Companion.fillToConstraints
    }
}
