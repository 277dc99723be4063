/*
 * Shows the first step of account deletion: two explanatory texts, a toggle for also deleting
 * images, and a bottom button that moves on to the details step. The toggle's value lives in
 * DeleteAccountViewModel. The screen reads accountWithImages as lifecycle-aware state and writes
 * changes back through setDeleteWithImages. Back and forward navigation are handed to the caller's
 * callbacks, so this screen deletes nothing itself.
 */
package app.brisaria.android.presentation.account.delete.overview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel
import com.brisaria.app.R

@Composable
fun DeleteAccountOverviewScreen(
    viewModel: DeleteAccountViewModel,
    navigateToDetails: () -> Unit,
    onBackPressed: () -> Unit,
) {
    // The Box lets the content column sit at the top while the delete button is pinned to the
    // bottom on its own. The status and navigation bar padding keeps both clear of the system
    // bars.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .statusBarsPadding()
                .navigationBarsPadding(),
    ) {
        // The width is capped at 740dp and the column is centred. For example, on a screen 1000dp
        // wide the column is 740dp wide with 130dp free on each side.
        Column(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 740.dp)
                    .fillMaxHeight(),
        ) {
            BrisariaToolbar(
                title = stringResource(R.string.settings_setting_delete_account),
                onBackClick = onBackPressed,
            )
            Text(
                modifier = Modifier.padding(brisariaSpacing.small),
                text = stringResource(R.string.delete_account_info_1),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyMidRegular,
            )
            Text(
                modifier = Modifier.padding(brisariaSpacing.small),
                text = stringResource(R.string.delete_account_with_images_info),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyMidRegular,
            )
            // With the by delegate, accountWithImages is the current Boolean, and each new value
            // from the view model triggers recomposition. Collection pauses while the lifecycle is
            // below started.
            val accountWithImages by viewModel.accountWithImages.collectAsStateWithLifecycle()
            // The whole row is clickable and inverts the current value. Tapping the label
            // therefore toggles the option the same way the checkbox does.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(brisariaSpacing.small)
                        .clickable { viewModel.setDeleteWithImages(!accountWithImages) },
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    text = stringResource(R.string.delete_account_with_images_checkbox),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = refTypography.bodyMidRegular,
                )
                // The checkbox passes its new value straight to the same setter the row uses. Both
                // paths then change only the view model's state.
                Checkbox(
                    checked = accountWithImages,
                    onCheckedChange = { viewModel.setDeleteWithImages(it) },
                )
            }
        }
        // Modifier order shapes the button. The first padding is the outer margin, and clip rounds
        // the click ripple and background to the medium shape. The last padding sits inside the
        // red fill. The images choice is not passed to navigateToDetails; it stays in the view
        // model.
        Text(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(brisariaSpacing.small)
                    .clip(brisariaShapes.medium)
                    .clickable { navigateToDetails.invoke() }
                    .background(MaterialTheme.colorScheme.error)
                    .padding(brisariaSpacing.small),
            color = MaterialTheme.colorScheme.surface,
            textAlign = TextAlign.Center,
            text = stringResource(R.string.delete_first_capital),
            style = refTypography.labelLarge,
        )
    }
}
