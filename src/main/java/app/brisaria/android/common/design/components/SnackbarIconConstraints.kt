/*
 * Pins the snackbar icon to the parent's start edge and centers it vertically by linking both its
 * top and bottom to the parent.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope

internal object SnackbarIconConstraints :
    Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.top.linkTo(constrainScope.parent.top)
    }
}
