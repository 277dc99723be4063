package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import app.brisaria.android.common.design.components.BrisariaAnimatedText
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

// Welcome card shown to new users, with its title, description and capture button.
@Composable
fun NewUserWelcomeCard(
    modifier: Modifier = Modifier,
    onCaptureClicked: () -> Unit,
) {
    // The caller's modifier goes on the Card, so outer size and placement stay with the caller.
    Card(
        modifier = modifier,
    ) {
        Column(
            modifier =
                Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(
                        start = brisariaSpacing.small,
                        top = brisariaSpacing.preSmall,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.small,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.welcome_card_new_user_title),
                color = MaterialTheme.colorScheme.primary,
                minLines = 1,
                style = refTypography.bodyLargeBold,
            )

            // The same value is both the format argument of the description string and the
            // placeholder handed to the animated text, so keeping it in one val keeps the two
            // identical.
            val placeholder = "PLACEHOLDER"

            BrisariaAnimatedText(
                modifier =
                    Modifier.padding(
                        top = brisariaSpacing.XXS,
                        bottom = brisariaSpacing.preSmall,
                    ),
                textStyle = refTypography.bodyMidRegular,
                color = MaterialTheme.colorScheme.primary,
                text = stringResource(R.string.welcome_card_new_user_description, placeholder),
                placeholder = placeholder,
                animatedTexts = stringArrayResource(R.array.welcome_card_new_user_city_array).toList(),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
                verticalAlignment = Alignment.Top,
            ) {
                BrisariaButton(
                    buttonType = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    modifier = Modifier.weight(1f),
                    buttonText = stringResource(R.string.welcome_card_new_user_start_capturing),
                    onClick = onCaptureClicked,
                )
            }
        }
    }
}
