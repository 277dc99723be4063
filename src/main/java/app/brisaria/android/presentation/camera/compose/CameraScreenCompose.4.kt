package app.brisaria.android.presentation.camera.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.brisaria.android.common.design.theme.colors.onPrimaryFixed
import app.brisaria.android.common.design.theme.colors.primaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import com.brisaria.app.R

// Draws the close and settings buttons and, when requested, the exit dialog.
@Composable
fun ScreenControlComposition(
  viewModel: CameraScreenViewModel,
  captureScreenState: State,
  exitState: MutableState<Boolean>,
  onBackPressed: () -> Unit,
) {
  Image(
    painter = painterResource(R.drawable.ic_cross_no_background),
    contentDescription = stringResource(R.string.camera_content_description_close_camera),
    contentScale = ContentScale.Fit,
    modifier =
      Modifier.layoutId("close camera button")
        .zIndex(brisariaDrawingOrder.dialog + brisariaDrawingOrder.card8)
        .size(40.dp)
        .clip(brisariaShapes.circleShape)
        .background(
          if (captureScreenState.isFullScreenMap()) {
            // Over the full-screen map the button uses onPrimaryFixed at 55% alpha, otherwise
            // primaryFixed at 25%.
            MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
          } else {
            MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
          }
        )
        .clickable {
          // While capturing, the close button only raises the exit flag so the dialog below asks
          // first; outside capture it leaves at once.
          if (captureScreenState.isInCapture()) {
            exitState.value = true
          } else {
            onBackPressed()
          }
        },
  )

  // Settings can only be opened outside capture; during capture this button is not drawn.
  if (!captureScreenState.isInCapture()) {
    Image(
      painter = painterResource(R.drawable.ic_settings_no_background),
      contentDescription = stringResource(R.string.camera_content_description_close_camera),
      contentScale = ContentScale.Fit,
      modifier =
        Modifier.layoutId("settings in camera button")
          .zIndex(brisariaDrawingOrder.dialog + brisariaDrawingOrder.card8)
          .clip(brisariaShapes.circleShape)
          .size(40.dp)
          .background(
            if (captureScreenState.isFullScreenMap()) {
              MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
            } else {
              MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
            }
          )
          .clickable {
            viewModel.settingsScreenVisibility(visibility = true)
          },
    )
  }

  // The dialog is shown for as long as the caller-owned exitState stays true, so it persists
  // across recompositions until one of its actions runs.
  if (exitState.value) {
    // Continue clears the flag, which removes the dialog on the next recomposition; Exit leaves
    // without clearing it.
    ExitDialog(onExit = { onBackPressed() }, onContinue = { exitState.value = false })
  }
}
