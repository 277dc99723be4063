/*
 * Supplies a function object a navigation host can use as its enter transition lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

object BrisariaNavHostEnterTransition : (
  AnimatedContentTransitionScope<NavBackStackEntry>,
) -> EnterTransition {
  override fun invoke(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  ): EnterTransition {
    // The scope is ignored, so every destination enters with no animation.
    return EnterTransition.None
  }
}
