/*
 * Draws the entry screen where a user chooses how to enter the app. A logo, title and tagline fill
 * the upper area, and three stacked buttons at the bottom each report one AuthenticationFlow value
 * through the onFlowSelected callback. The screen holds no state of its own.
 * AuthenticationSelectionScreen lays out the two parts, AuthenticationInfo draws the branding, and
 * AuthenticationActions passes clicks to the caller, which decides what happens next.
 */
package app.brisaria.android.presentation.authentication.entry

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

@Composable
fun AuthenticationSelectionScreen(onFlowSelected: (AuthenticationFlow) -> Unit) {

	// Status bar insets and the Scaffold's padding are both applied. The extra bottom spacing
	// keeps the last button off the screen edge.
	Scaffold { paddingValues ->
		Column(
			modifier = Modifier
				.background(MaterialTheme.colorScheme.surface)
				.statusBarsPadding()
				.padding(paddingValues)
				.padding(bottom = brisariaSpacing.medium),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// weight(1f) makes this Box take only the height left after the unweighted buttons are
			// measured. This pushes the actions to the bottom while still leaving them room.
			Box(
				modifier = Modifier
					.fillMaxSize()
					.weight(1f),
				contentAlignment = Alignment.TopStart
			) {
				// align(Center) overrides the Box's TopStart alignment, so the branding sits
				// centred in the space above the buttons.
				AuthenticationInfo(
					modifier = Modifier
						.padding(all = brisariaSpacing.large)
						.fillMaxWidth()
						.align(Alignment.Center)
				)
			}
			// AuthenticationActions has no container of its own, so its buttons go straight into
			// this Column. They stack vertically and centre horizontally only because they are
			// called here.
			AuthenticationActions(onFlowSelected)
		}
	}
}

@Composable
fun AuthenticationInfo(modifier: Modifier) {
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// align(CenterHorizontally) centres the logo even though the Column aligns its children to
		// the start. clip crops the 80dp image to the circle shape.
		Image(
			painter = painterResource(id = R.drawable.ic_brisaria),
			contentDescription = "Brisaria logo",
			modifier = Modifier
				.align(Alignment.CenterHorizontally)
				.size(80.dp)
				.clip(shape = brisariaShapes.circleShape)
		)

		// fillMaxWidth combined with TextAlign.Center centres each text line, despite the Column's
		// start alignment.
		Text(
			text = stringResource(id = R.string.authentication_title),
			modifier = Modifier.padding(top = brisariaSpacing.preSmall).fillMaxWidth(),
			color = MaterialTheme.colorScheme.onSurface,
			textAlign = TextAlign.Center,
			style = refTypography.titleLargeBold
		)

		Text(
			text = stringResource(id = R.string.together),
			modifier = Modifier.padding(top = brisariaSpacing.XS).fillMaxWidth(),
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			textAlign = TextAlign.Center,
			style = refTypography.bodyLargeRegular
		)
	}
}

@Composable
fun AuthenticationActions(onFlowSelected: (AuthenticationFlow) -> Unit) {
	// The buttons run, in order, login (filled), sign-up (bordered) and guest (text only). Each
	// one passes a fixed flow value. The later two add preSmall top padding to keep a gap from the
	// button above.
	BrisariaButton(
		type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
		modifier = Modifier.padding(start = brisariaSpacing.small, end = brisariaSpacing.small),
		text = stringResource(id = R.string.login_button),
		onClick = { onFlowSelected(AuthenticationFlow.LOGIN) }
	)
	BrisariaButton(
		type = BrisariaButtonVisualType.BORDER_PRIMARY_LARGE_FIXED,
		modifier = Modifier.padding(
			start = brisariaSpacing.small,
			top = brisariaSpacing.preSmall,
			end = brisariaSpacing.small
		),
		text = stringResource(id = R.string.signup_button),
		onClick = { onFlowSelected(AuthenticationFlow.REGISTRATION) }
	)

	BrisariaButton(
		type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
		modifier = Modifier.padding(
			start = brisariaSpacing.small,
			top = brisariaSpacing.preSmall,
			end = brisariaSpacing.small
		),
		text = stringResource(id = R.string.authentication_fragment_trial_mode),
		onClick = { onFlowSelected(AuthenticationFlow.GUEST) }
	)
}
