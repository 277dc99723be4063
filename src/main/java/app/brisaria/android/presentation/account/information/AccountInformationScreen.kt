/*
 * Renders the screen where a user asks for an export of their account information and sees the
 * requests already made. `RequestAccountInfoScreen` is stateless: it reads
 * `AccountInformationUiState` and reports actions through callbacks, so loading and triggering
 * happen in the caller. The `requests` resource decides the button's label, enabled and loading
 * state and the list contents. The load-failure flag and the trigger status each raise a snackbar.
 * `RequestCard` turns one request into a processing, available or expired variant and shows its
 * status, its formatted creation date, and either a download button or an explanatory text.
 */
package app.brisaria.android.presentation.account.information

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.brisaria.android.presentation.findActivity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.presentation.account.information.AccountInformationViewModel.Companion.AccountInformationUiState
import app.brisaria.android.presentation.account.information.AccountInformationViewModel.Companion.RequestTriggerStatus

import com.brisaria.app.R

import java.text.DateFormat

/**
 * Top-level screen; every value comes from `uiState` and every user action is handed back through
 * the callbacks, so tapping the request button does nothing here beyond calling `onRequestInfo`.
 */
@Composable
fun RequestAccountInfoScreen(
    uiState: AccountInformationUiState,
    onRequestInfo: () -> Unit,
    onBackPressed: () -> Unit,
    onShowSnackBar: (String) -> Unit,
) {
    // Fills the window under the status and navigation bars and paints the surface color behind
    // the content.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .statusBarsPadding()
                .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column is capped at 740dp and centered, so on wide screens the content stays a
        // readable column while the surface fills the rest.
        Column(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(min = 0.dp, max = 740.dp)
                    .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BrisariaToolbar(
                title = stringResource(R.string.request_account_info_title),
                onBackClick = onBackPressed,
            )
            Text(
                modifier = Modifier.padding(brisariaSpacing.small),
                text = stringResource(R.string.request_account_info_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyMidRegular,
            )
            when {
                uiState.loadingFailed -> {
                    // Shown once when loadingFailed becomes true, not on every recomposition.
                    // A load failure takes precedence, and no trigger result is reported while
                    // it holds.
                    val message = stringResource(R.string.request_account_info_request_loading_failed)
                    LaunchedEffect(message) { onShowSnackBar(message) }
                }
                else -> {
                    // Only reached when loading has not failed; SUCCESS and FAIL each show their
                    // own snackbar, and any other status shows nothing.
                    when (uiState.requestTriggerStatus) {
                        RequestTriggerStatus.SUCCESS -> {
                            val message = stringResource(R.string.request_account_info_request_sent)
                            // The effect is keyed on the message, so it fires when this branch
                            // enters composition and not again while the status stays SUCCESS;
                            // leaving and re-entering the branch, or a recreated composition,
                            // shows it again.
                            LaunchedEffect(message) { onShowSnackBar(message) }
                        }
                        RequestTriggerStatus.FAIL -> {
                            val message = stringResource(R.string.request_account_info_request_failed)
                            // Same keying as the success case, with the failure text.
                            LaunchedEffect(message) { onShowSnackBar(message) }
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
            // A new request is blocked while any loaded request is still being processed
            val requestInProcessing =
                (uiState.requests as? Resource.Ready)?.data?.any { !it.isCompleted } ?: false
            // Puts the description on the left and the request button on the right, both
            // vertically centered.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(brisariaSpacing.small),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.request_account_info_request_description),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = refTypography.bodyLargeRegular,
                )
                // Enabled only when requests are Ready and none is still processing; for example,
                // a Ready list holding one completed and one unfinished request gives the
                // processing label and a disabled button. While Loading it shows its loading
                // state, and any other resource state leaves it disabled and not loading.
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_EXTRA_SMALL_FLEXIBLE,
                    text =
                        if (requestInProcessing) {
                            stringResource(R.string.request_account_info_request_general_status_processing)
                        } else {
                            stringResource(R.string.request_account_info_request_button)
                        },
                    isEnabled = uiState.requests is Resource.Ready && !requestInProcessing,
                    isLoading = uiState.requests is Resource.Loading,
                    onClick = onRequestInfo,
                )
            }
            HorizontalDivider(
                modifier =
                    Modifier.padding(
                        top = brisariaSpacing.xS,
                        bottom = brisariaSpacing.xS,
                    ),
                thickness = 6.dp,
                color = MaterialTheme.colorScheme.surfaceVariant,
            )
            // The scroll position is remembered across recompositions of this screen.
            val listState =
                androidx.compose.foundation.lazy
                    .rememberLazyListState()
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = brisariaSpacing.small),
                state = listState,
                contentPadding = PaddingValues(top = brisariaSpacing.small),
                verticalArrangement = Arrangement.spacedBy(brisariaSpacing.small),
            ) {
                // A single item holds every card, so all cards are composed together and the lazy
                // column only supplies scrolling over them.
                item {
                    // When requests are not Ready the list stays empty, whether loading or not.
                    val data = (uiState.requests as? Resource.Ready)?.data
                    if (data != null) {
                        data.forEach { request ->
                            val uiStateOfRequest =
                                if (request.isCompleted) {
                                    // Completed requests split on the file URL: with no URL the
                                    // request is shown as expired, with one as available to
                                    // download. For example, a completed request with a null
                                    // `userDataFileUrl` becomes Expired, while an unfinished
                                    // request is Processing whatever its URL.
                                    if (request.userDataFileUrl == null) {
                                        UiStateOfRequest.Expired(
                                            request.createdAtSeconds,
                                        )
                                    } else {
                                        UiStateOfRequest.Available(
                                            request.createdAtSeconds,
                                            request.userDataFileUrl,
                                        )
                                    }
                                } else {
                                    UiStateOfRequest.Processing(
                                        request.createdAtSeconds,
                                    )
                                }
                            // `spacedBy` only spaces items, and there is just one item, so this
                            // bottom padding is what separates consecutive cards.
                            RequestCard(
                                modifier = Modifier.padding(bottom = brisariaSpacing.small),
                                uiStateOfRequest = uiStateOfRequest,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one request: a status label, the date it was requested, then a download button for
 * available requests or a description for the others.
 */
@Composable
fun RequestCard(
    modifier: Modifier,
    uiStateOfRequest: UiStateOfRequest,
) {
    // Each Text inside sets its own color, so the card's `contentColor` does not decide their
    // color.
    Card(
        modifier = Modifier then modifier,
        shape = MaterialTheme.shapes.large,
        backgroundColor = MaterialTheme.colorScheme.onPrimary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        elevation = brisariaElevation.card1,
    ) {
        Column(
            modifier = Modifier.padding(brisariaSpacing.small),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // `findActivity` failures are caught and turned into null, so a missing activity makes
            // the download button do nothing instead of crashing.
            val activity = LocalContext.current.let { runCatching { it.findActivity() }.getOrNull() }
            // The `when` has no else branch, so it is exhaustive over the variants; adding a
            // variant to `UiStateOfRequest` stops this from compiling until it gets a status
            // string.
            val status =
                stringResource(
                    id =
                        when (uiStateOfRequest) {
                            is UiStateOfRequest.Processing ->
                                R.string.request_account_info_request_status_processing
                            is UiStateOfRequest.Available ->
                                R.string.request_account_info_request_status_available
                            is UiStateOfRequest.Expired ->
                                R.string.request_account_info_request_status_expired
                        },
                )
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = status,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Left,
                style = refTypography.labelLarge,
            )
            // `date` holds seconds, and `DateFormat` formats epoch milliseconds, hence the
            // multiplication. For example, 86400 seconds becomes 86400000 ms, one day after the
            // epoch. The medium date style follows the device's default locale and time zone.
            val createdAtDate =
                java.text.DateFormat
                    .getDateInstance(DateFormat.MEDIUM)
                    .format(uiStateOfRequest.date * 1000)
            // The formatted date fills the placeholder in the "requested on" string resource.
            val requestedOn =
                stringResource(
                    R.string.request_account_info_requested_on,
                    createdAtDate,
                )
            Text(
                modifier =
                    Modifier
                        .padding(
                            top = brisariaSpacing.xS,
                            bottom = brisariaSpacing.xS,
                        ).fillMaxWidth(),
                text = requestedOn,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Left,
                style = refTypography.bodyLargeBold,
            )
            // Only available requests carry a URL, so only they get a download button; processing
            // and expired requests get a text instead.
            if (uiStateOfRequest is UiStateOfRequest.Available) {
                // Keyed on the activity and the request state, so the same click lambda is reused
                // across recompositions until either changes.
                val onClick: () -> Unit =
                    remember(activity, uiStateOfRequest) {
                        {
                            // With no activity the click is silently ignored; otherwise the
                            // request's data URL is opened through the activity.
                            activity?.let {
                                activity.openUrl(
                                    uiStateOfRequest.dataUrl,
                                )
                            }
                        }
                    }
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FIXED,
                    text = stringResource(R.string.request_account_info_download_request),
                    isEnabled = true,
                    onClick = onClick,
                )
            } else {
                // Reached only for Processing or Expired, so anything not Processing gets the
                // expired description.
                val description =
                    stringResource(
                        id =
                            if (uiStateOfRequest is UiStateOfRequest.Processing) {
                                R.string.request_account_info_request_status_description
                            } else {
                                R.string.request_account_info_expired_description
                            },
                    )
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = description,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Left,
                    style = refTypography.bodyMidRegular,
                )
            }
        }
    }
}

/**
 * Previews the screen with a Ready but empty request list, which shows an enabled request button
 * and no cards.
 */
@Composable
@Preview(showBackground = true)
fun RequestAccountInfoScreenPreview() {
    BrisariaTheme {
        RequestAccountInfoScreen(
            uiState =
                AccountInformationUiState(
                    requests = Resource.Ready(listOf()),
                ),
            onRequestInfo = {},
            onBackPressed = {},
            onShowSnackBar = {},
        )
    }
}
