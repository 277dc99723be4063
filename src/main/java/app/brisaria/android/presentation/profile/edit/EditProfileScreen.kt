/*
 * Renders the edit-profile screen, which shows the avatar and three tappable rows for username,
 * email and bio. The avatar URL, loading flag and field values come from the
 * EditProfileViewModel's uiState. Tapping the avatar or a row calls show() on the view model of
 * the matching bottom sheet, and each text row passes its current value. The four bottom sheets
 * all sit in the Scaffold's bottomBar slot and share one snackbar callback, so editing happens in
 * those sheets rather than on this screen. UserProfilePicture and TextBox are private building
 * blocks used only by EditProfileScreen.
 */
package app.brisaria.android.presentation.profile.edit

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaLoadingCircle
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.profile.edit.description.EditUserDescriptionBottomSheet
import app.brisaria.android.presentation.profile.edit.description.EditUserDescriptionViewModel
import app.brisaria.android.presentation.profile.edit.email.EditEmailBottomSheet
import app.brisaria.android.presentation.profile.edit.email.EditEmailViewModel
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureBottomSheet
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureViewModel
import app.brisaria.android.presentation.profile.edit.username.EditUsernameBottomSheet
import app.brisaria.android.presentation.profile.edit.username.EditUsernameViewModel

import com.brisaria.app.R

/**
 * The caller supplies every view model, so the screen and its sheets use the instances the caller
 * already holds.
 */
@Composable
fun EditProfileScreen(
    modifier: Modifier = Modifier,
    onBackPressed: () -> Unit,
    onShowSnackBar: (text: String) -> Unit,
    editProfileViewModel: EditProfileViewModel,
    editUsernameViewModel: EditUsernameViewModel,
    editUserDescriptionViewModel: EditUserDescriptionViewModel,
    editProfilePictureViewModel: EditProfilePictureViewModel,
    editEmailViewModel: EditEmailViewModel,
) {

    // Collection follows the lifecycle, and the by-delegate means every uiState read, including
    // reads inside click lambdas, sees the latest collected value.
    val uiState by editProfileViewModel.uiState.collectAsStateWithLifecycle()
    // This Scaffold comes from the material package, not material3, which is why it takes
    // backgroundColor instead of containerColor.
    Scaffold(
        modifier = modifier,
        topBar = {
            BrisariaToolbar(
                modifier = Modifier.statusBarsPadding(),
                title = stringResource(R.string.edit_profile_screen_title),
                onBackClick = { onBackPressed() })
        },
        bottomBar = {
            EditUsernameBottomSheet(
                onShowSnackBar = onShowSnackBar,
                editUsernameViewModel = editUsernameViewModel
            )
            EditUserDescriptionBottomSheet(
                onShowSnackBar = onShowSnackBar,
                editUserDescriptionViewModel = editUserDescriptionViewModel
            )
            EditProfilePictureBottomSheet(
                onShowSnackBar = onShowSnackBar,
                editProfilePictureViewModel = editProfilePictureViewModel
            )
            EditEmailBottomSheet(
                onShowSnackBar = onShowSnackBar,
                editEmailViewModel = editEmailViewModel
            )
        },
        backgroundColor = MaterialTheme.colorScheme.surface

    ) { _ ->
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The trailing lambda is onUpdateImage, and unlike the text rows it calls show() with
            // no argument.
            UserProfilePicture(
                modifier = Modifier.padding(vertical = brisariaSpacing.small),
                isLoading = uiState.isLoading,
                avatarUrl = uiState.avatarUrl
            ) {
                editProfilePictureViewModel.show()
            }
            // uiState.username is read when the row is tapped, so the sheet opens with the value
            // current at that moment.
            TextBox(
                title = stringResource(R.string.edit_profile_username),
                subtitle = uiState.username,
                onClick = {
                    editUsernameViewModel.show(uiState.username)
                }
            )
            // Same pattern as the username row, seeding the email sheet with the current email.
            TextBox(
                title = stringResource(R.string.edit_profile_email),
                subtitle = uiState.email,
                onClick = {
                    editEmailViewModel.show(uiState.email)
                }
            )
            // Only this row passes a placeholder. The other rows fall back to an empty string, so
            // a blank username or email shows no hint text.
            TextBox(
                title = stringResource(R.string.edit_profile_bio),
                subtitle = uiState.description,
                placeholder = stringResource(R.string.edit_profile_bio_placeholder),
                onClick = {
                    editUserDescriptionViewModel.show(uiState.description)
                }
            )
        }
    }
}


/**
 * Draws the circular avatar and, when not loading, a camera badge. Both trigger onUpdateImage.
 */
@Composable
private fun UserProfilePicture(
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    avatarUrl: String,
    onUpdateImage: () -> Unit
) {
    // One size is used for the box, the image, the fallback avatar and the loading circle, so they
    // stay the same size.
    val avatarSize = 80.dp
    val defaultImageDescription = "User image"
    // remember has no keys, so this modifier is built on the first composition and keeps the
    // onUpdateImage captured at that time. The image, the fallback avatar and the badge all reuse
    // this one instance.
    val clickableModifier = remember {
        Modifier.clickable {
            onUpdateImage()
        }
    }

    Box(
        modifier = modifier.size(avatarSize),
        contentAlignment = Alignment.TopStart
    ) {
        // User image
        RemoteImage(
            avatarUrl,
            modifier = Modifier
                .size(avatarSize)
                .clip(brisariaShapes.circleShape)
                .then(clickableModifier),
            contentScale = ContentScale.Crop,
            contentDescription = defaultImageDescription,
            errorContent = {
                if (avatarUrl.isEmpty() && !isLoading) {
                    // The errorContent branch picks between two views. With an empty URL and no
                    // load in progress it shows the default avatar. In every other case it shows a
                    // loading circle. For example, avatarUrl = "" with isLoading = true shows the
                    // circle, and a non-empty URL with isLoading = false also shows the circle.
                    Image(
                        painter = painterResource(id = R.drawable.ic_empty_avatar),
                        contentDescription = defaultImageDescription,
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(brisariaShapes.circleShape)
                            .then(clickableModifier),
                    )
                } else {
                    // This size matches avatarSize, so the spinner takes up exactly the avatar's
                    // circle.
                    BrisariaLoadingCircle(size = avatarSize)
                }
            }
        )

        // Edit profile image button
        if (!isLoading) {
            // The badge is a 32dp circle at the bottom-end corner of the 80dp box. The outer
            // surface's surface color draws a ring that separates it from the photo.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(32.dp),
                shape = brisariaShapes.circleShape,
                color = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.secondary
            ) {
                // clickable comes before padding, so the tap area covers the whole inner circle,
                // including its xxs inset.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .then(clickableModifier)
                        .padding(brisariaSpacing.xxs)
                        .fillMaxSize(),
                    shape = brisariaShapes.circleShape,
                    color = MaterialTheme.colorScheme.onSurface,
                    contentColor = MaterialTheme.colorScheme.tertiary
                ) {
                    // The tint repaints the camera vector in the surface color, so it contrasts
                    // with the inner circle's onSurface fill.
                    Image(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_camera),
                        contentDescription = defaultImageDescription,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(brisariaSpacing.xxs),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.surface)
                    )
                }
            }
        }
    }
}

/**
 * Draws a full-width row with a title, then either the value or a faded placeholder, then a pen
 * icon. Tapping anywhere in the row calls onClick.
 */
@Composable
private fun TextBox(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    placeholder: String = "",
    onClick: () -> Unit
) {
    // clickable is applied before the padding, so the padded margins also respond to taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier
            .clickable { onClick() }
            .fillMaxWidth()
            .padding(
                start = brisariaSpacing.small,
                top = brisariaSpacing.preSmall,
                end = brisariaSpacing.medium,
                bottom = brisariaSpacing.preSmall
            )
    ) {

        // The scroll state is remembered per row, and each row keeps its own position.
        val scrollState = rememberScrollState()
        // weight(1f) gives the text column all the width the pen icon does not use, which keeps
        // the icon against the end edge.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .weight(1f),
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = refTypography.bodyLargeRegular
            )

            // The check is isNotBlank, not isNotEmpty, so a whitespace-only value such as "   "
            // counts as missing and shows the placeholder.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidRegular
                )
            } else {
                // The placeholder uses the subtitle color at half alpha to mark it as hint text.
                Text(
                    text = placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    style = refTypography.bodyMidRegular
                )
            }
        }
        // The description comes from the title. For the bio row it reads "Edit " followed by the
        // bio title string.
        Image(
            imageVector = ImageVector.vectorResource(R.drawable.ic_edit_profile_pen),
            contentDescription = "Edit $title",
            modifier = Modifier
                .padding(start = brisariaSpacing.small)
                .size(20.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
        )
    }
}
