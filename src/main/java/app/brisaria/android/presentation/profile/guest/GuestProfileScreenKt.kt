/*
 * Draws the profile screen for a user who is not logged in: a top toolbar with a back arrow and a
 * settings icon, and below it a centered message with a login/signup button. The composable holds
 * no state of its own, and each of the three callbacks is wired straight to a click target, so the
 * caller decides all navigation. Scaffold places the toolbar in its top slot and passes the
 * content lambda the inner padding that keeps the column clear of that bar.
 */
package app.brisaria.android.presentation.profile.guest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder

import com.brisaria.app.R

/**
 * Profile screen shown to a guest user, with a toolbar leading to the settings
 * and a prompt to log in or sign up.
 *
 * @param onNavigateToSettings Called when the settings icon is clicked.
 * @param onNavigateToLogin Called when the login/signup button is clicked.
 * @param onBackPressed Called when the toolbar back button is pressed.
 */
@Composable
fun GuestProfileScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onBackPressed: () -> Unit
) {
    // The Scaffold, the toolbar and the content column all use surfaceVariant, so the screen reads
    // as one plain surface with no visible edge under the toolbar. The toolbar's zIndex raises its
    // drawing order above sibling content, and statusBarsPadding keeps it below the system status
    // bar. The empty title leaves only the back arrow and the actions showing. In the column, the
    // Scaffold padding is applied before the horizontal spacing, so the two insets add up.
    // fillMaxHeight with Arrangement.Center puts the message and button in the vertical middle.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        topBar = {
            BrisariaToolbar(
                modifier =
                    Modifier
                        .zIndex(brisariaDrawingOrder.card1)
                        .statusBarsPadding(),
                title = "",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                actions = {
                    IconButton(
                        onClick = onNavigateToSettings,
                        content = {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_settings),
                                contentDescription = "Settings",
                                modifier = Modifier.size(24.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    )
                    Spacer(modifier = Modifier.size(brisariaSpacing.XXS))
                },
                onBackClick = onBackPressed
            )
        },
        content = { padding ->
            Column(
                modifier =
                Modifier
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(padding)
                    .padding(horizontal = brisariaSpacing.small),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The bottom padding of medium spacing is the only gap between the message and the
                // button below it.
                Text(
                    modifier = Modifier.padding(bottom = brisariaSpacing.medium),
                    text = stringResource(id = R.string.trial_login_info_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    minLines = 1,
                    style = refTypography.bodyLargeRegular
                )
                // The button adds no modifier of its own, and its click goes straight to
                // onNavigateToLogin.
                BrisariaButton(
                    type = BrisariaButtonVisualType.BORDER_PRIMARY_LARGE_FIXED,
                    modifier = Modifier,
                    text = stringResource(id = R.string.authentication_fragment_login_signup_button),
                    onClick = onNavigateToLogin
                )
            }
        }
    )
}
