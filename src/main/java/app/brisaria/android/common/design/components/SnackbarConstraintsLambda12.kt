package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope

internal object SnackbarConstraintsLambda12 :
    Function1<ConstrainScope, Unit> {
    /**
     * Pinned to the parent end and centred vertically by linking both top and bottom.
     */
    override fun invoke(p1: ConstrainScope) {
        p1.end.linkTo(p1.parent.end)
        p1.top.linkTo(p1.parent.top)
        p1.bottom.linkTo(p1.parent.bottom)
    }
}
