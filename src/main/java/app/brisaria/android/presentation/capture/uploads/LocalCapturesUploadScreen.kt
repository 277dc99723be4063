/*
 * Shows the captures still waiting to be uploaded, driven by the state that
 * LocalCapturesUploadViewModel exposes and collects only while the lifecycle is active. The
 * toolbar's "Upload all" button hands off to UploadOrSignInAction, which either starts the uploads
 * or opens the guest dialog, depending on whether the user is logged in. The delete,
 * automatic-upload and guest dialogs sit in the scaffold content and each is driven by its own
 * view model. The list rows come from UploadsListContent, which gets the delete dialog view model
 * and a snackbar callback along with the localized deleted message. A launched effect leaves the
 * screen once loading finishes with no captures.
 */
package app.brisaria.android.presentation.capture.uploads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.common.compose.disableSplitMotionEvents
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialog
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialog
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialog
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

import com.brisaria.app.R

@Composable
fun LocalCapturesUploadScreen(
    onBackPressed: () -> Unit,
    onNavigateToCapture: (Capture) -> Unit,
    onShowSnackBar: (String) -> Unit,
    localCapturesUploadViewModel: LocalCapturesUploadViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
    deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
) {
    // Reading .value here makes the screen recompose on every new state, and lifecycle-aware
    // collection pauses while the screen is not at least started.
    val uiState: LocalCapturesUploadViewModel.LocalCapturesUploadUiState =
        localCapturesUploadViewModel.uiState.collectAsStateWithLifecycle().value
    // The list itself is an effect key below, so replacing it restarts the exit check.
    val captures =
        uiState.captures

    // Leave the screen once loading has finished and nothing is left to upload.
    LaunchedEffect(captures, uiState.isLoading) {
        // The isLoading check keeps the empty list seen before the first load from closing the
        // screen. The effect restarts when captures or isLoading changes, so it runs again once
        // loading finishes.
        if (!uiState.isLoading) {
            // The body reads uiState again rather than the key, but both refer to the same state
            // snapshot.
            if (uiState.captures.isEmpty()) {
                // This is the same callback as the toolbar back arrow, so an empty finished list
                // leaves exactly as a back tap would.
                onBackPressed.invoke()
            }
        }
    }

    // Created outside the Scaffold lambdas so scroll position survives recomposition of the
    // content.
    val listState = rememberLazyListState()
    // The onClick action is built anew on each recomposition from the current uiState, so a tap
    // acts on the login state of the latest composition; the toolbar gets a zIndex so it draws
    // above the list.
    Scaffold(
        topBar = {
            BrisariaToolbar(
                title = "Uploads",
                backgroundColor = MaterialTheme.colorScheme.surface,
                backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                onBackClick = onBackPressed,
                actions = {
                    TextButton(
                        onClick =
                            UploadOrSignInAction(
                                uiState,
                                localCapturesUploadViewModel,
                                automaticUploadDialogViewModel,
                                guestDialogViewModel,
                            ),
                    ) {
                        Text("Upload all")
                    }
                },
                modifier =
                    Modifier
                        .zIndex(brisariaDrawingOrder.card1)
                        .statusBarsPadding(),
            )
        },
        modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        content = { paddingValues ->
            val captureDeletedMessage =
                stringResource(R.string.capture_deleted_message)

            DeleteCaptureDialog(
                viewModel = deleteCaptureDialogViewModel,
            )

            AutomaticUploadDialog(
                viewModel = automaticUploadDialogViewModel,
            )

            GuestDialog(
                viewModel = guestDialogViewModel,
            )

            LazyColumn(
                state = listState,
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(paddingValues)
                        .disableSplitMotionEvents(),
                userScrollEnabled = true,
                content =
                    remember(
                        uiState,
                        onNavigateToCapture,
                        deleteCaptureDialogViewModel,
                        onShowSnackBar,
                        captureDeletedMessage,
                    ) {
                        // The remember keys cover every input, so the list builder is rebuilt only
                        // when one of them changes, for example a new uiState; the deleted message
                        // is resolved during composition so it reaches the snackbar callback as a
                        // plain string.
                        UploadsListContent(
                            uiState,
                            onNavigateToCapture,
                            deleteCaptureDialogViewModel,
                            onShowSnackBar,
                            captureDeletedMessage,
                        )
                    },
            )
        },
    )
}
