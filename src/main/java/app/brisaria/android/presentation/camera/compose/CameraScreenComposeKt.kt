/*
 * Each view reads one visibility flag from CameraScreenViewModel as lifecycle-aware state and
 * wraps its screen in an AnimatedVisibility that slides it up from below and back down. The close
 * callbacks are remembered per view model instance so that recomposition does not rebuild them.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.compose.organization.OrganizationSelectionScreen
import app.brisaria.android.presentation.settings.compose.SettingsScreen
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel
import com.brisaria.app.R

// Bottom sheet views for the camera screen: the settings sheet and the
// organizations sheet, with their visibility animations.

@Composable
fun SettingsBottomView(cameraScreenViewModel: CameraScreenViewModel) {
    // The SettingsViewModel factory takes the Application, reached through the hosting activity.
    val application =
        LocalContext.current.findActivity().application
    // The factory is consulted only when no SettingsViewModel exists yet in the current owner, so
    // later recompositions reuse that instance.
    val settingViewModel = viewModel<SettingsViewModel>(
        factory = SettingsViewModel.Factory(
            application,
            remember { {} }
        )
    )
    // Collection pauses while the lifecycle is below STARTED, and the sheet keeps its last shown
    // value.
    val settingsScreenVisible = cameraScreenViewModel.settingsScreenVisible.collectAsStateWithLifecycle()
    // Drawn above regular dialogs so the sheet covers the camera controls.
    AnimatedVisibility(
        visible = settingsScreenVisible.value,
        modifier = Modifier.zIndex(brisariaDrawingOrder.dialog * 2),
        enter = slideInVertically(
            initialOffsetY = remember { { fullHeight: Int -> fullHeight } }
        ),
        exit = slideOutVertically(
            targetOffsetY = remember { { fullHeight: Int -> fullHeight } }
        )
    ) {
        // Passing the offset lambda its full height means a sheet of height 800 px starts 800 px
        // down, just off the bottom edge, and animates to 0. The exit moves it back by the same
        // amount.
        SettingsScreen(
            viewModel = settingViewModel,
            navigateTo = NavigationDestinationIgnorer,
            onBackPressed = remember(cameraScreenViewModel) { HideSettingsScreen(cameraScreenViewModel) },
            screenTitleId = R.string.camera_settings_screen_header,
            displaySectionPredicate = SettingTypeFilter,
            displaySettingPredicate = SettingNotBlockedAddresses,
            backButtonType = BrisariaToolbarBackButtonType.DOWN,
        )
    }
}

/**
 * Mirrors SettingsBottomView, but reads organizationSelectionVisible and needs no view model of
 * its own.
 */
@Composable
fun OrganizationsBottomView(viewModel: CameraScreenViewModel) {
    val organizationsListVisible = viewModel.organizationSelectionVisible.collectAsStateWithLifecycle()
    AnimatedVisibility(
        visible = organizationsListVisible.value,
        modifier = Modifier.zIndex(brisariaDrawingOrder.dialog * 2),
        enter = slideInVertically(
            initialOffsetY = remember { { fullHeight: Int -> fullHeight } }
        ),
        exit = slideOutVertically(
            targetOffsetY = remember { { fullHeight: Int -> fullHeight } }
        )
    ) {
        // The remember key is the view model, so a new close callback is built only when that
        // instance changes.
        OrganizationSelectionScreen(
            onClose = remember(viewModel) { HideOrganizationsList(viewModel) }
        )
    }
}
