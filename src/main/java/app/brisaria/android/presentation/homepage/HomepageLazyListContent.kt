/*
 * Builds the homepage's scrolling content as a sequence of lazy list items: a header that stacks
 * status and welcome cards over the top bar gradient, an optional community news row, the captures
 * list with its map highlights, and a closing spacer. HomepageLazyListContent is a function object
 * over LazyListScope, so it can be handed directly to a lazy list as its content lambda.
 * Everything it shows is read from the HomepageUiState snapshot given at construction. User
 * actions go either to the supplied navigation callbacks or to small action objects built around
 * the passed view models. Items appear on screen in the order invoke emits them.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.toArgb

import app.brisaria.android.common.design.theme.colors.brightRedMapFixed
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.profile.capturesListItem

/**
 * Holds a single uiState snapshot in a val, so showing newer state means building a new instance
 * and passing it to the list again. Button handlers for the header cards are action objects
 * created inside remember, so each is rebuilt only when its keys change.
 */
internal class HomepageLazyListContent(
    private val uiState: HomepageViewModel.HomepageUiState,
    private val highlightFilter: HighlightCaptureFilter.UserFilter,
    private val onNavigateToCamera: () -> Unit,
    private val onCaptureClicked: (Capture) -> Unit,
    private val onPreviewedCaptureClicked: () -> Unit,
    private val onDeleteCapture: (CaptureSequence, () -> Unit, () -> Unit) -> Unit,
    private val topBarGradient: Brush,
    private val onNavigateToLearnMore: () -> Unit,
    private val homepageViewModel: HomepageViewModel,
    private val onNavigateToLocalCapturesUpload: () -> Unit,
    private val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    private val guestDialogViewModel: GuestDialogViewModel,
    private val onNavigateToCommunity: () -> Unit,
    private val onNavigateToCommunityCard: (CommunityNewsCardItem) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Emits items in a fixed order: header, then community news, then the captures list, then a
     * bottom spacer. The captures list receives two highlight filters: the caller's user filter,
     * and a "local_captures" location filter built from uiState.localImages. That second filter
     * uses line thickness 3, circle radius 4 and the brightRedMapFixed colour.
     */
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // The header always exists and uses a constant key, so the list keeps its identity
            // across recompositions even as cards inside it appear or vanish. Every card gets the
            // same gradient background and padding so the cards read as one block under the top
            // bar. The final Box rounds only the bottom corners to close that block.
            item(key = "listHeaderKey") {
                // show upload in progress card if needed
                if (uiState.uploadInProgressItem != null) {
                    // Shown only while an upload is running. The cancel action is remembered with
                    // homepageViewModel as its key, so the same StopUploadsAction is reused until
                    // the view model instance changes.
                    UploadInProgressCard(
                        modifier = Modifier
                            .background(topBarGradient)
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.small),
                        uploadInProgressItem = uiState.uploadInProgressItem,
                        onCancelClick = remember(homepageViewModel) { StopUploadsAction(homepageViewModel) },
                    )
                }

                // show welcome card if needed
                if (uiState.showNewUserWelcomeCard) {
                    // The two welcome cards exclude each other: when both flags are true, only the
                    // new-user card is shown. Its capture button goes straight to the camera.
                    NewUserWelcomeCard(
                        modifier = Modifier
                            .background(topBarGradient)
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.small),
                        onCaptureClicked = onNavigateToCamera,
                    )
                } else if (uiState.showOldUserWelcomeCard) {
                    OldUserWelcomeCard(
                        modifier = Modifier
                            .background(topBarGradient)
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.small),
                        onLearnAboutClicked = remember(onNavigateToLearnMore) { LearnMoreAction(onNavigateToLearnMore) },
                        onCloseWelcomeClicked = remember(homepageViewModel) { CloseWelcomeCardAction(homepageViewModel) },
                    )
                }

                // show processing captures card if needed
                uiState.processingCapturesItem?.let {
                    // Shown only when processingCapturesItem is non-null. It is checked
                    // independently of the other cards, so several cards can stack in the header
                    // at once.
                    ProcessingCapturesCard(
                        modifier = Modifier
                            .background(topBarGradient)
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.small),
                        processingCapturesItem = it,
                    )
                }

                // show captures reminder card if needed
                uiState.capturesToUploadItem?.let {
                    // The upload action is keyed on uiState as well as the three view models.
                    // remember compares its keys with equals, so a state that differs from the
                    // previous one yields a fresh UploadAllCapturesAction holding the current
                    // state.
                    UploadReminderCard(
                        modifier = Modifier
                            .background(topBarGradient)
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.small),
                        capturesToUploadItem = it,
                        immediately = it.immediately,
                        onUploadClick = remember(uiState, homepageViewModel, automaticUploadDialogViewModel, guestDialogViewModel) { UploadAllCapturesAction(uiState, homepageViewModel, automaticUploadDialogViewModel, guestDialogViewModel) },
                        onViewClick = onNavigateToLocalCapturesUpload,
                    )
                }

                // styled list bottom separator
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(brisariaSpacing.small)
                        .clip(
                            RoundedCornerShape(
                                bottomStart = brisariaSpacing.small,
                                bottomEnd = brisariaSpacing.small,
                            ),
                        )
                        .background(topBarGradient),
                )
            }

            // The news row is added only when there is at least one card. It has no key, so the
            // list identifies it by its position.
            if (uiState.communityNewsCardItems.isNotEmpty()) {
                item {
                    CommunityNews(
                        modifier = Modifier
                            .padding(horizontal = brisariaSpacing.small)
                            .padding(top = brisariaSpacing.medium),
                        communityNews = uiState.communityNewsCardItems,
                        onViewAllClick = onNavigateToCommunity,
                        onCardClick = onNavigateToCommunityCard,
                    )
                }
            }
            // shows the captures list
            capturesListItem(
                capturedImages = uiState.remoteCaptures,
                capturesToUpload = uiState.captureToUpload,
                modifier = Modifier
                    .padding(horizontal = brisariaSpacing.small),
                mapStyle = uiState.mapStyle,
                previewedImage = uiState.previewedCapture,
                highlightCaptureFilters = listOf(
                    highlightFilter,
                    HighlightCaptureFilter.LocationFilter(
                        id = "local_captures",
                        locations = uiState.localImages,
                        lineThickness = 3f,
                        circleRadius = 4f,
                        color = brightRedMapFixed.toArgb(),
                    ),
                ),
                onNavigateToCamera = onNavigateToCamera,
                onNavigateToCapture = onCaptureClicked,
                onNavigateToMap = onPreviewedCaptureClicked,
                isLoading = uiState.isCaptureSectionLoading,
                onDeleteCapture = onDeleteCapture,
            )
            // The trailing spacer adds a small bottom gap so the last capture does not sit flush
            // against the end of the list.
            item {
                Spacer(modifier = Modifier.padding(bottom = brisariaSpacing.small))
            }
        }
    }
}
