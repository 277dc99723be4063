/*
 * Registers a camera destination in a navigation graph, reachable by its route string or by any of
 * nine deep-link URIs spanning http, https and the brisaria scheme. When the destination composes,
 * it obtains two view models and hands them, with the back-navigation callback, to
 * CameraScreenRoute.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navDeepLink
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import app.brisaria.android.presentation.findActivity

/**
 * Used by both navigateToCamera and the composable registration, so the two stay matched.
 */
internal const val CAMERA_ROUTE = "camera_route"

/**
 * Each pattern becomes its own NavDeepLink, so every scheme and host variant needs a separate
 * entry.
 */
private val DEEP_LINK_URI_PATTERNS = listOf(
  "http://www.brisaria.com/capture",
  "http://brisaria.com/capture",
  "http://brisaria/capture",
  "https://www.brisaria.com/capture",
  "https://brisaria.com/capture",
  "https://brisaria/capture",
  "brisaria://www.brisaria.com/capture",
  "brisaria://brisaria.com/capture",
  "brisaria://brisaria/capture",
)

fun NavController.navigateToCamera() = navigate(CAMERA_ROUTE)

fun NavGraphBuilder.cameraScreen(onGoToHomePage: () -> Unit, onNavigateToLocationSettings: () -> Unit) {
  val deepLinks: List<NavDeepLink> = DEEP_LINK_URI_PATTERNS.map { uriPattern ->
    navDeepLink {
      this.uriPattern = uriPattern
    }
  }

  composable(
    route = CAMERA_ROUTE,
    deepLinks = deepLinks,
  ) {
    val cameraScreenViewModel = viewModel<CameraScreenViewModel>()

    val activity = LocalContext.current.findActivity()

    // A custom factory is required because this view model takes the application and the settings
    // callback.
    val requestLocationDialogViewModel = viewModel<RequestLocationDialogViewModel>(
      factory = RequestLocationDialogViewModel.Factory(activity.application, onNavigateToLocationSettings),
    )

    CameraScreenRoute(
      onNavigateBack = onGoToHomePage,
      cameraScreenViewModel = cameraScreenViewModel,
      requestLocationDialogViewModel = requestLocationDialogViewModel,
    )
  }
}
