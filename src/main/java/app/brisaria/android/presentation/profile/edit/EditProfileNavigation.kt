/*
 * Registers the edit-profile destination and lets a NavController open it by route; on entry it
 * tracks one screen view, builds the view model from the activity's application and passes it with
 * the callbacks to EditProfileRoute.
 */
package app.brisaria.android.presentation.profile.edit

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

/**
 * navigateToEditProfile and composable both use this route string, so they must match for
 * navigation to find the destination.
 */
private const val EDIT_PROFILE_ROUTE = "edit_profile_route"

fun NavController.navigateToEditProfile() = navigate(EDIT_PROFILE_ROUTE)

fun NavGraphBuilder.editProfileScreen(
    onNavigateToEmailApp: () -> Unit,
    onNavigateBack: () -> Unit,
    onShowSnackBar: (String) -> Unit,
) {
  composable(EDIT_PROFILE_ROUTE) {
    val activity = LocalContext.current.findActivity()
    val application = activity.application
    // Keyed on Unit, so the screen view is tracked once each time the destination enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
      AnalyticsManager.analytics.trackScreenView(
          activity,
          ScreenName.EDIT_PROFILE,
      )
    }
    val model: EditProfileViewModel =
        viewModel(
            factory = EditProfileViewModel.Factory(application!!),
        )
    EditProfileRoute(
        onNavigateToEmailApp,
        onNavigateBack,
        onShowSnackBar,
        model,
    )
  }
}
