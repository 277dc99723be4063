/*
 * Shows the organizations as a list of radio rows under a toolbar, with the active organization
 * marked as selected. OrganizationSelectionScreen reads the organization list and the active
 * organization from the view model and passes each organization to OrganizationItem. A tap on a
 * row goes back to the view model through onActiveOrganizationSelected. Selection state lives only
 * in the view model, and the screen redraws when activeOrganization emits.
 */
package app.brisaria.android.presentation.organization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.common.design.components.list.items.RadioListItem
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.domain.model.organization.Organization
import com.brisaria.app.R

@Composable
fun OrganizationSelectionScreen(
	viewModel: OrganizationsViewModel = viewModel(),
	onBackPressed: () -> Unit
) {

	// Fills the screen with the surface color and pads for the status and navigation bars, so the
	// toolbar and list stay clear of system bars.
	Box(
		modifier = Modifier
			.background(color = MaterialTheme.colorScheme.surface)
			.fillMaxSize()
			.statusBarsPadding()
			.navigationBarsPadding()
	) {
		// Caps the column at 740.dp and centers it, so on wide screens the list stays narrow
		// instead of stretching edge to edge.
		Column(
			modifier = Modifier
				.align(Alignment.Center)
				.widthIn(max = 740.dp)
				.fillMaxHeight()
		) {

			BrisariaToolbar(
				title = stringResource(R.string.organization),
				onBackClick = onBackPressed,
			)

			// Collection pauses while the lifecycle is below STARTED, and each new active
			// organization recomposes the rows so the radio mark moves.
			val activeOrg by viewModel.activeOrganization.collectAsStateWithLifecycle()

			LazyColumn(
				state = rememberLazyListState(),
				userScrollEnabled = true
			) {
				// Rows are keyed by id so each row keeps its state when the list changes, and ids
				// must be unique because LazyColumn rejects duplicate keys. A row shows as
				// selected only when it has the active organization's key.
				items(
					items = viewModel.organizations.value,
					key = { it.key }
				) { organization ->
					OrganizationItem(
						organization = organization,
						active = organization.key == activeOrg?.key,
						viewModel = viewModel
					)
				}
			}
		}
	}
}

@Composable
private fun OrganizationItem(
	organization: Organization,
	active: Boolean,
	viewModel: OrganizationsViewModel
) {
	// The default organization gets the personal-account subtitle and the view model's image, and
	// every other organization gets the organization label and its own avatarUrl.
	RadioListItem(
		title = organization.name,
		subTitle = if (organization == Organization.DEFAULT_ORGANIZATION)
			stringResource(R.string.personal_account_text)
		else stringResource(R.string.organization),
		imgUrl = if (organization == Organization.DEFAULT_ORGANIZATION) viewModel.getBrisariaOrgImage() else organization.avatarUrl,
		false,
		selected = active
	) {
		// The trailing lambda is the row's click handler and reports the tapped organization to
		// the view model.
		viewModel.onActiveOrganizationSelected(organization)
	}
}
