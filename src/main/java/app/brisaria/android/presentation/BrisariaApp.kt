/*
 * Builds the root Compose screen: a scaffold whose bottom bar holds the navigation bar and the
 * rate sheet, and whose content hosts the navigation graph once initialization is done. A
 * destination listener on the nav controller maps each route to the selected tab and to the rate
 * dialog's current screen, which the rate sheet later passes on when launching a review. The start
 * destination comes from the user state read when the content composes, and the bar's visibility
 * and the content's bottom padding both follow the current route and orientation. A migration
 * notification is drawn next to the scaffold while a migration runs.
 */
package app.brisaria.android.presentation

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.BrisariaSnackbarHost
import app.brisaria.android.common.java.TimeDelay
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.camera.compose.navigateToCamera
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.explore.navigateToExplore
import app.brisaria.android.presentation.homepage.navigateToHomepage
import app.brisaria.android.presentation.migration.MigrationNotification
import app.brisaria.android.presentation.migration.MigrationViewModel
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import app.brisaria.android.presentation.navigation.NAVIGATION_BAR_HEIGHT
import app.brisaria.android.presentation.navigation.NavigationBar
import app.brisaria.android.presentation.navigation.NavigationBarDestination
import app.brisaria.android.presentation.onboarding.navigateToOnboarding
import app.brisaria.android.presentation.rater.RateDialogContent
import app.brisaria.android.presentation.rater.RateDialogViewModel
import app.brisaria.android.presentation.rater.RateFeedback
import app.brisaria.android.presentation.rater.RateHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "BrisariaApp"

/**
 * Both default view models are built from factories that take mainViewModel's application, so they
 * share its application context.
 */
@Composable
fun BrisariaApp(
  mainViewModel: MainViewModel,
  navController: NavHostController = rememberNavController(),
  rateDialogViewModel: RateDialogViewModel =
      viewModel(factory = RateDialogViewModel.Factory(mainViewModel.getApplication())),
  migrationViewModel: MigrationViewModel =
      viewModel(factory = MigrationViewModel.Factory(mainViewModel.getApplication())),
) {
  val coroutineScope = rememberCoroutineScope()
  val snackbarHostState = remember { SnackbarHostState() }

  // Reading the back stack entry as state recomposes this block on every navigation; with no
  // destination the route becomes an empty string, which shows no bar.
  navController.currentBackStackEntryAsState().value?.destination?.route.orEmpty().let { route ->
    val orientation = LocalConfiguration.current.orientation
    val isPortrait = orientation.isPortrait()

    // For example, "homepage_route" shows the bar in any orientation, "explore_route" shows it
    // only in portrait, and "camera_route" never shows it.
    val showBottomNavigationBar = showBottomNavigationBar(route, isPortrait)

    // Keyed on its three captures, so a new listener is built only when one of them changes, and
    // the DisposableEffect below then swaps it in.
    val onDestinationChangedListener =
        remember(mainViewModel, coroutineScope, rateDialogViewModel) {
          NavController.OnDestinationChangedListener { _, destination, _ ->
            when (destination.route) {
              "homepage_route" -> {
                mainViewModel.updateNavigationBarSelectedDestination(NavigationBarDestination.HOME)

                // The homepage rate prompt waits rateDialogDelay (one second) after landing; the
                // job runs in the composition scope and is cancelled if BrisariaApp leaves
                // composition.
                coroutineScope.launch {
                  delay(rateDialogDelay.asMillis)
                  rateDialogViewModel.updateScreen(RateDialogViewModel.Screens.HOMEPAGE)
                }
              }
              "camera_route" -> {
                // Unlike the other routes, the camera route sets the rate screen at once and
                // leaves the selected tab unchanged.
                rateDialogViewModel.updateScreen(RateDialogViewModel.Screens.CAMERA)
              }
              "explore_route" -> {
                mainViewModel.updateNavigationBarSelectedDestination(
                    NavigationBarDestination.EXPLORE)
              }
              else -> {
                // do nothing
              }
            }
          }
        }

    // Removing the listener on dispose keeps the old one from still firing after a new one is
    // added when the key changes or BrisariaApp leaves composition.
    DisposableEffect(onDestinationChangedListener) {
      navController.addOnDestinationChangedListener(onDestinationChangedListener)
      onDispose { navController.removeOnDestinationChangedListener(onDestinationChangedListener) }
    }

    Scaffold(
        bottomBar = {
          if (showBottomNavigationBar) {
            BottomNavigationBar(navController, mainViewModel)
          }

          RateDialog(rateDialogViewModel)
        },
        snackbarHost = { BrisariaSnackbarHost(snackbarHostState) }) { innerPadding ->
          val isInitializingDone = mainViewModel.isInitializingDone.collectAsStateWithLifecycle()

          // Until initialization finishes the scaffold content returns early and stays empty, so
          // the start destination below is never chosen from a user state that has not been set up
          // yet.
          isInitializingDone.value.let { isInitializingDone ->
            if (isInitializingDone.not()) return@Scaffold
          }

          // userFlow is read by value here, not collected; UserState.Undefined throws an
          // IllegalStateException, so initialization must leave a defined user state.
          val startDestination =
              mainViewModel.userFlow.value.let { userState ->
                when (userState) {
                  UserState.TrialUsage, is UserState.LoggedIn -> "homepage_route"
                  UserState.NotLoggedIn -> "authentication_selection_route"
                  UserState.Undefined -> error("User stats is undefined")
                }
              }

          // Null for TrialUsage and NotLoggedIn; only a logged-in state carries a user.
          val user = (mainViewModel.userFlow.value as? UserState.LoggedIn)?.user

          // Padding the content by the bar's height keeps it clear of the bar, and drops to zero
          // on routes where the bar is hidden.
          val navigationBarHeight = if (showBottomNavigationBar) NAVIGATION_BAR_HEIGHT else 0.dp
          val contentModifier = Modifier.padding(bottom = navigationBarHeight)
          BrisariaNavHost(
              onShowSnackbar = { message, actionLabel, action ->
                coroutineScope.launch {
                  // showSnackbar suspends until the snackbar is dismissed or its action is tapped;
                  // the action runs only in the second case, and a null action is skipped.
                  val snackbarResult =
                      snackbarHostState.showSnackbar(
                          message = message,
                          actionLabel = actionLabel,
                          duration = SnackbarDuration.Short)
                  when (snackbarResult) {
                    SnackbarResult.ActionPerformed -> action?.invoke()
                    SnackbarResult.Dismissed -> {}
                  }
                }
              },
              contentModifier,
              startDestination,
              user,
              navController)

          // Reruns whenever showOnboarding changes and navigates only while it is true, so a false
          // value does nothing.
          LaunchedEffect(mainViewModel.showOnboarding) {
            if (mainViewModel.showOnboarding) {
              navController.navigateToOnboarding()
            }
          }
        }
  }

  CaptureMigration(migrationViewModel)
}

@Composable
private fun BottomNavigationBar(
  navController: NavController,
  mainViewModel: MainViewModel,
) {
  val selectedDestination =
      mainViewModel.navigationBarSelectedDestination.collectAsStateWithLifecycle()

  // Each tab tap navigates to its route; the selected tab itself is updated by the destination
  // listener once navigation lands.
  NavigationBar(selectedDestination = selectedDestination.value) { destination ->
    when (destination) {
      NavigationBarDestination.HOME -> navController.navigateToHomepage()
      NavigationBarDestination.CAMERA -> navController.navigateToCamera()
      NavigationBarDestination.EXPLORE -> navController.navigateToExplore()
    }
  }
}

@Composable
private fun RateDialog(rateDialogViewModel: RateDialogViewModel) {
  val rateDialogUiState = rateDialogViewModel.uiState.collectAsStateWithLifecycle().value

  val rateDialogSheetState = rememberModalBottomSheetState()
  val coroutineScope = rememberCoroutineScope()
  // rememberUpdatedState lets the click lambda use the latest activity after a configuration
  // change instead of the one captured when the lambda was built.
  val activity by rememberUpdatedState(LocalContext.current.findActivity())

  // The sheet stays composed while it is still visible after the UI state clears, so hide() can
  // animate it out before the block drops from composition.
  if (rateDialogSheetState.isVisible || rateDialogUiState.isRateDialogShown) {

    if (rateDialogUiState.isRateDialogShown) {
      // show() or hide() is launched on each recomposition of this block, so the sheet follows
      // isRateDialogShown in both directions.
      coroutineScope.launch { rateDialogSheetState.show() }
    } else {
      coroutineScope.launch { rateDialogSheetState.hide() }
    }

    // Dismissing the sheet counts the same as tapping "not now".
    BrisariaBottomSheetLayout(
        sheetState = rateDialogSheetState, onDismiss = rateDialogViewModel::rateNotNow
    ) {
      RateDialogContent(
          onClick = { rateFeedback ->
            when (rateFeedback) {
              RateFeedback.RATE -> {
                rateDialogViewModel.rateUs()
                // The review is tagged with the screen the destination listener last set: HOMEPAGE
                // after the one-second delay, or CAMERA.
                RateHelper.launchReview(activity, rateDialogUiState.currentScreen.tag)
              }
              RateFeedback.NOT_NOW -> {
                rateDialogViewModel.rateNotNow()
              }
            }
          })
    }
  }
}

@Composable
private fun CaptureMigration(migrationViewModel: MigrationViewModel) {
  val migrationUiState = migrationViewModel.uiState.collectAsStateWithLifecycle()

  // The notification is composed only while isMigrating is true and reads progress from the same
  // state.
  if (migrationUiState.value.isMigrating) {
    MigrationNotification(
        modifier = Modifier.navigationBarsPadding(), progress = migrationUiState.value.progress)
  }
}

/**
 * The && binds tighter than ||, so "explore_route" in landscape gives false while "homepage_route"
 * gives true in either orientation.
 */
private fun showBottomNavigationBar(route: String, isPortrait: Boolean): Boolean {
  return route == "homepage_route" ||
      // explore route needs to hide bottom sheet navigation bar in landscape mode
      route == "explore_route" && isPortrait
}

/** The time to show the rate dialog after user landed on the homepage. */
private val rateDialogDelay = TimeDelay.inSeconds(1)
