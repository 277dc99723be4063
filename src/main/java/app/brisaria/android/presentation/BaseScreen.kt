/*
 * Names the seven screens the presentation layer can show, each as a singleton object.
 */
package app.brisaria.android.presentation

sealed class BaseScreen {
  object Explore : BaseScreen()

  object Profile : BaseScreen()

  object Settings : BaseScreen()

  object Authentication : BaseScreen()

  object Camera : BaseScreen()

  object Uploads : BaseScreen()

  object NeedLogin : BaseScreen()
}
