/*
 * Supplies a function object a navigation host can use as its exit transition lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

object BrisariaNavHostExitTransition : (
  AnimatedContentTransitionScope<NavBackStackEntry>,
) -> ExitTransition {
  override fun invoke(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  ): ExitTransition {
    // The scope is ignored, so every destination leaves with no animation.
    return ExitTransition.None
  }
}
