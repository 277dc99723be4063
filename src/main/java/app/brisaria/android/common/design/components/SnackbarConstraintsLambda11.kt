package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope

internal object SnackbarConstraintsLambda11 :
    Function1<ConstrainScope, Unit> {
    /**
     * Pinned to the parent start and centred vertically by linking both top and bottom.
     */
    override fun invoke(p1: ConstrainScope) {
        p1.bottom.linkTo(p1.parent.bottom)
        p1.start.linkTo(p1.parent.start)
        p1.top.linkTo(p1.parent.top)
    }
}
