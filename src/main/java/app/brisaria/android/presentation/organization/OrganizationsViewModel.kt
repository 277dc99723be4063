/*
 * Exposes the organization list and the active organization straight from the shared
 * OrganizationControllerImpl object, and hands a new selection to that object on this view model's
 * coroutine scope.
 */
package app.brisaria.android.presentation.organization

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.model.organization.Organization
import kotlinx.coroutines.launch

class OrganizationsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val organizationController = OrganizationControllerImpl

    val organizations = organizationController.organizationsList

    val activeOrganization = organizationController.activeOrganization

    /**
     * Gives an empty string when no profile has been loaded yet or the profile has no avatar URL.
     */
    fun getBrisariaOrgImage(): String = ProfileControllerImpl.profileFlow.value?.avatarURL ?: ""

    fun onActiveOrganizationSelected(organization: Organization) {
        viewModelScope.launch {
            organizationController.selectNewActiveOrganization(organization)
        }
    }
}
