package app.brisaria.android.presentation.camera.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.camera.compose.feedback.InfoMessages
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.isLandscape
import app.brisaria.android.presentation.common.orientation.isPortrait
import com.brisaria.app.R

private const val CAMERA_STATIC_LEVEL = "camera static level"

private const val MAP_CLICKABLE_OVERLAY = "map clickable overlay"

@Composable
fun RecIcon(captureScreenState: State) {
	when {
		// The icon is drawn only during capture. Otherwise nothing is composed.
		captureScreenState.isInCapture() -> {
			Image(
				painter = painterResource(id = R.drawable.ic_rec_icon),
				contentDescription = "Record icon",
				modifier = Modifier
					.layoutId("uiCenterTopPoint")
					.width(34.dp)
					.height(19.dp),
				contentScale = ContentScale.Fit
			)
		}
	}
}

@Composable
fun AdditionalUiElements(
	captureScreenState: State,
	screenOrientation: Int
) {
	val cameraStaticLevelModifier = Modifier
		.layoutId(CAMERA_STATIC_LEVEL)

	// The grid is visible only in full-screen viewfinder mode and in landscape.
	CameraVisibilityAnimation(
		visible = captureScreenState.isFullScreenViewFinder() && isLandscape(screenOrientation),
		modifier = cameraStaticLevelModifier
	) {
		if (captureScreenState.isFullScreenViewFinder()) {
			val rotateModifier = when {
				isPortrait(screenOrientation) -> Modifier.rotate(90f)
				else -> Modifier
			}
			Image(
				painter = painterResource(id = R.drawable.ic_camera_preview_grid),
				contentDescription = stringResource(
					id = R.string.camera_content_description_viewfinder_static_level
				),
				contentScale = ContentScale.Fit,
				modifier = rotateModifier
			)
		}
	}
}

@Composable
fun Overlays(
	captureScreenState: State,
	onBackPressed: () -> Unit,
	viewModel: CameraScreenViewModel
) {
	// remember keeps the flag across recompositions but not across a configuration change.
	val showExitDialog = remember { mutableStateOf(false) }
	ScreenControlComposition(
		viewModel,
		captureScreenState,
		showExitDialog,
		remember(
			key1 = viewModel,
			key2 = onBackPressed
		) {
			{
				// The sequence check runs before the back callback.
				viewModel.checkSequenceStopped()
				onBackPressed()
			}
		}
	)
	// While the exit dialog is shown, the remaining overlays are not drawn
	if (showExitDialog.value) {
		return
	}

	InfoMessages(viewModel = viewModel)
	val userState = viewModel.userState.collectAsStateWithLifecycle()
	// Organizations are shown only for a logged-in user. Every other state adds nothing here.
	when (userState.value) {
		is UserState.LoggedIn -> {
			OrganizationsBottomView(viewModel = viewModel)
		}

		else -> {
		}
	}
	// Settings are shown whatever the login state is.
	SettingsBottomView(cameraScreenViewModel = viewModel)
}

@Composable
fun ZoomMapOverlay(captureScreenState: State, viewModel: CameraScreenViewModel) {
	val zoomMapOverlayModifier = Modifier
		.layoutId(MAP_CLICKABLE_OVERLAY)
		.zIndex(brisariaDrawingOrder.card8)
	Box(
		modifier = zoomMapOverlayModifier.clickable(
			onClick = remember(key1 = viewModel, key2 = captureScreenState) {
				{
					viewModel.mapStateOverlayClick(captureScreenState)
				}
			}
		)
	)
}
