/*
 * Extension run when deleting the account is confirmed, moving the receiving controller on to the
 * delete-account details screen.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.account.delete.details.navigateToDeleteAccountDetails

fun NavController.onConfirmDeleteAccountClick() {
    navigateToDeleteAccountDetails()
}
