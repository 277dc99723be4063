/*
 * Declares the contract for tracking the active organization and the list the user can choose
 * from, both as state flows, plus fetching that list with credentials and clearing the cached
 * choice.
 */
package app.brisaria.android.domain.controller.organization

import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.organization.Organization.Companion.DEFAULT_ORGANIZATION
import com.brisaria.sdk.metadata.MAPOrganization
import kotlinx.coroutines.flow.StateFlow

interface OrganizationController {

    sealed class Response {
        object Success : Response()
        class Error(val errorCode: Int = -1, val errorMessage: String? = null) : Response()
    }

    /**
     *  Active Organization
     */

    val activeOrganization: StateFlow<Organization?>

    /**
     * Falls back to the default organization's map form whenever no organization is active.
     */
    val currentMapOrg: MAPOrganization
        get() = activeOrganization.value?.asMapOrg ?: DEFAULT_ORGANIZATION.asMapOrg

    suspend fun selectNewActiveOrganization(organization: Organization)

    /**
     *  Organizations List
     */

    val organizationsList: StateFlow<List<Organization>>

    suspend fun fetchOrganizations(accessToken: String, userKey: String): Response

    suspend fun clearCachedOrganizations()
}
