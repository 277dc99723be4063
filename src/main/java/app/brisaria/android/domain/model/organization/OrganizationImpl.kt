/*
 * Concrete organization built from plain caller-supplied values. The private flag is the inverse
 * of the public one, and a shared comparator sorts lists of organizations with Brisaria first.
 */
package app.brisaria.android.domain.model.organization

import app.brisaria.android.domain.model.organization.Organization.Companion.isBrisaria
import com.brisaria.sdk.metadata.MAPOrganization

import java.util.Comparator

class OrganizationImpl(
    override val avatarUrl: String,
    override val name: String,
    override val description: String?,
    override val key: String,
    override val isPublicRepository: Boolean
) : Organization {
    override val isPrivateRepository = !isPublicRepository
    /**
     * This runs after the line above because initializers run in declaration order; swapped, it
     * would read the private flag before it was set and pass false.
     */
    override val asMapOrg: MAPOrganization = MAPOrganization(key, isPrivateRepository)

    companion object {

        // Brisaria organizations sort first; other non-null pairs compare by name, ignoring case.
        val BRISARIA_FIRST_AZ_ORDER_COMPARATOR: Comparator<Organization?> =
            Comparator { lhs, rhs ->
                when {
                    lhs !== null && lhs.isBrisaria -> -1
                    rhs !== null && rhs.isBrisaria -> 1
                    lhs !== null && rhs !== null -> lhs.name.compareTo(rhs.name, true)
                    else -> -1
                }
            }
    }
}
