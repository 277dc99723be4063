/*
 * Builds the edit-profile screen by handing the caller's EditProfileViewModel and four more view
 * models to EditProfileScreen. Each of the four is obtained through viewModel() with a Factory
 * that gets the Application of the activity behind LocalContext, plus callbacks. Three of them
 * report results by passing a localized message to onShowSnackBar. The email one passes
 * onNavigateToEmailApp straight through.
 */
package app.brisaria.android.presentation.profile.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.profile.edit.description.EditUserDescriptionViewModel
import app.brisaria.android.presentation.profile.edit.email.EditEmailViewModel
import app.brisaria.android.presentation.profile.edit.picture.EditProfilePictureViewModel
import app.brisaria.android.presentation.profile.edit.username.EditUsernameViewModel
import com.brisaria.app.R

@Composable
fun EditProfileRoute(
    onNavigateToEmailApp: () -> Unit,
    onBackPressed: () -> Unit,
    onShowSnackBar: (String) -> Unit,
    viewModel: EditProfileViewModel
) {
    // The messages are resolved here because stringResource is composable and cannot be called
    // inside the plain callback lambdas below, which only capture the resulting Strings.
    val usernameSnackbarText = stringResource(
        R.string.edit_profile_update_username_message
    )

    val userDescriptionSnackbarText = stringResource(
        R.string.edit_profile_update_user_description_message
    )

    val updateImageSnackbarText = stringResource(
        R.string.edit_profile_update_image_message
    )

    val removeImageSnackbarText = stringResource(
        R.string.edit_profile_removed_image_message
    )

    // viewModel() uses a factory only when no instance of that class exists yet in the current
    // ViewModelStoreOwner, so callbacks given on later compositions are not passed to an existing
    // view model.
    EditProfileScreen(
        onBackPressed = onBackPressed,
        onShowSnackBar = onShowSnackBar,
        editProfileViewModel = viewModel,
        editUsernameViewModel = viewModel<EditUsernameViewModel>(
            factory = EditUsernameViewModel.Factory(
                application = LocalContext.current.findActivity().application,
                onUsernameUpdated = remember {
                    {
                        // remember has no keys, so this lambda keeps the onShowSnackBar and
                        // message captured on first composition.
                        onShowSnackBar(usernameSnackbarText)
                    }
                }
            )
        ),
        editUserDescriptionViewModel = viewModel<EditUserDescriptionViewModel>(
            factory = EditUserDescriptionViewModel.Factory(
                application = LocalContext.current.findActivity().application,
                onDescriptionUpdated = remember {
                    {
                        onShowSnackBar(userDescriptionSnackbarText)
                    }
                }
            )
        ),
        editProfilePictureViewModel = viewModel<EditProfilePictureViewModel>(
            factory = EditProfilePictureViewModel.Factory(
                application = LocalContext.current.findActivity().application,
                onProfilePictureUpdated = remember {
                    {
                        // Separate callbacks let an updated picture and a removed picture show
                        // different messages.
                        onShowSnackBar(updateImageSnackbarText)
                    }
                },
                onProfilePictureRemoved = remember {
                    {
                        onShowSnackBar(removeImageSnackbarText)
                    }
                }
            )
        ),
        editEmailViewModel = viewModel<EditEmailViewModel>(
            factory = EditEmailViewModel.Factory(
                application = LocalContext.current.findActivity().application,
                navigateToEmailApp = onNavigateToEmailApp
            )
        ),
    )
}
