/*
 * Shows a full-screen grid of organizations in the camera flow and lets the user pick the active
 * one. OrganizationSelectionScreen collects the view model's organization list and lays out one
 * OrganizationCard per entry beneath a toolbar drawn by Header. Each card collects the active
 * organization on its own to choose between a dimmed checkmark overlay and an empty ring. A tap
 * reports the choice through onActiveOrganizationSelected, and the checkmark moves only when
 * activeOrganization emits a new value. Closing is left to the caller through onClose.
 */
package app.brisaria.android.presentation.camera.compose.organization

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.common.compose.swallowClick
import app.brisaria.android.presentation.organization.OrganizationsViewModel
import com.brisaria.app.R

/**
 * With no argument, viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
 * the screen and its cards share the same view model.
 */
@Composable
fun OrganizationSelectionScreen(
    viewModel: OrganizationsViewModel = viewModel(),
    onClose: () -> Unit,
) {
    // Children of this Box stack in the order they are declared, so the Header drawn after the
    // grid sits above the scrolling cards.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                // Prevent clicks from passing through
                .swallowClick(),
    ) {
        // Collection pauses while the lifecycle is below STARTED, and each new list recomposes the
        // grid.
        val organizationsState by viewModel.organizations.collectAsStateWithLifecycle()
        // Adaptive columns fit as many cells of at least 165dp as the width allows. For example, a
        // 400dp wide area gives two columns, because three would need about 495dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(165.dp),
            modifier =
                Modifier
                    .align(Alignment.Center),
            contentPadding =
                PaddingValues(
                    start = brisariaSpacing.medium,
                    top = brisariaSpacing.XXL,
                    end = brisariaSpacing.medium,
                    bottom = brisariaSpacing.medium,
                ),
            verticalArrangement = Arrangement.spacedBy(brisariaSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
        ) {
            // Keys must be unique within the list, because lazy grids reject duplicate keys.
            // Stable keys also keep each card's remembered state when the list is reordered.
            items(
                organizationsState,
                key = { it.key },
            ) { organization ->
                OrganizationCard(viewModel, organization)
            }
        }
        // Header is declared last so it draws over the grid's top rows while they scroll.
        Header(
            stringResource(R.string.camera_organization_screen_title),
            onClose,
        )
    }
}

/**
 * Declared on BoxScope so it can use align. It can only be called inside a Box.
 */
@Composable
fun BoxScope.Header(
    title: String,
    onClose: () -> Unit,
) {
    // The downward back button calls onClose. The separator line sets the toolbar apart from the
    // cards scrolling beneath it.
    BrisariaToolbar(
        Modifier.align(Alignment.TopCenter),
        title,
        addHeaderSeparationLine = true,
        backButtonType = BrisariaToolbarBackButtonType.DOWN,
        onBackClick = onClose,
    )
}

/**
 * Every card collects activeOrganization itself, so a change of selection recomposes each card and
 * updates its indicator.
 */
@Composable
internal fun OrganizationCard(
    viewModel: OrganizationsViewModel,
    organization: Organization,
) {
    val selectedOrganization by viewModel.activeOrganization.collectAsStateWithLifecycle()
    // A null active organization leaves every card unselected.
    val isSelected = organization.key == selectedOrganization?.key
    // Modifier order matters here: the border is drawn first, and clip comes before clickable so
    // the ripple stays inside the rounded shape.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(180.dp)
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline,
                    shape = brisariaShapes.small,
                ).clip(brisariaShapes.small)
                .clickable {
                    // The card does not mark itself selected. The overlay appears only after the
                    // view model's activeOrganization emits this organization.
                    viewModel.onActiveOrganizationSelected(organization)
                }.background(MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = brisariaSpacing.small,
                        top = brisariaSpacing.XL,
                        end = brisariaSpacing.small,
                        bottom = 0.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered without keys, so it is built once per card. The same modifier is passed
            // to the fallback image so it matches the avatar's size, circle and centering.
            val rememberImageModifier =
                remember {
                    Modifier
                        .size(60.dp)
                        .clip(brisariaShapes.circleShape)
                        .align(Alignment.CenterHorizontally)
                }
            // The default organization uses the bundled Brisaria image instead of its avatar
            val imageUrl =
                if (organization.key == Organization.DEFAULT_ORGANIZATION.key) {
                    // The default organization shows whatever image the view model provides
                    // instead of its own avatarUrl.
                    viewModel.getBrisariaOrgImage()
                } else {
                    organization.avatarUrl
                }
            // If loading fails, errorContent shows the bundled empty-avatar drawable in the same
            // circle.
            RemoteImage(
                imageUrl = imageUrl,
                modifier = rememberImageModifier,
                errorContent = {
                    Image(
                        painter = painterResource(R.drawable.ic_empty_avatar),
                        contentDescription = "Organization icon",
                        modifier = rememberImageModifier,
                        contentScale = ContentScale.Fit,
                    )
                },
            )
            // The name is centered a small gap below the avatar.
            Text(
                text = organization.name,
                modifier =
                    Modifier
                        .padding(top = brisariaSpacing.small)
                        .align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurface,
                minLines = 1,
                style = refTypography.bodyLargeMedium,
            )
        }
        // Both branches place a 24dp circle at the top-end corner with the same padding, so the
        // indicator stays in place when selection changes.
        if (isSelected) {
            // Inset by 1dp so the scrim stays inside the card's 1dp outline and the border remains
            // visible. The 0.4 alpha dims the content rather than hiding it.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(1.dp)
                        .background(
                            MaterialTheme.colorScheme
                                .scrim
                                .copy(alpha = 0.4f),
                        ),
            )
            // The outer XS padding offsets the circle from the corner, the background fills the
            // clipped 24dp circle, and the inner XXS padding shrinks the checkmark within it.
            // zIndex raises it above the scrim.
            Image(
                painter = painterResource(R.drawable.ic_checkmark),
                contentDescription = "Selected organization",
                modifier =
                    Modifier
                        .padding(brisariaSpacing.XS)
                        .size(24.dp)
                        .clip(brisariaShapes.circleShape)
                        .background(
                            MaterialTheme.colorScheme.secondary,
                        ).zIndex(brisariaDrawingOrder.button2)
                        .padding(brisariaSpacing.XXS)
                        .align(Alignment.TopEnd),
                contentScale = ContentScale.Fit,
            )
        } else {
            // An empty ring with a 2dp onSurface border marks the card as selectable but not
            // selected.
            Box(
                modifier =
                    Modifier
                        .padding(brisariaSpacing.XS)
                        .size(24.dp)
                        .clip(brisariaShapes.circleShape)
                        .border(
                            2.dp,
                            MaterialTheme.colorScheme.onSurface,
                            shape = brisariaShapes.circleShape,
                        ).background(MaterialTheme.colorScheme.surface)
                        .align(Alignment.TopEnd),
            )
        }
    }
}
