/*
 * Pins the snackbar action to the parent's end edge and centers it vertically by linking both its
 * top and bottom to the parent.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstrainScope

internal object SnackbarActionConstraints :
    Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.end.linkTo(constrainScope.parent.end)
        constrainScope.top.linkTo(constrainScope.parent.top)
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
    }
}
