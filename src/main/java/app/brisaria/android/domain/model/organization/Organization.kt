package app.brisaria.android.domain.model.organization

import com.brisaria.sdk.metadata.MAPOrganization

interface Organization {
    val avatarUrl: String
    val name: String
    val description: String?
    val key: String
    val asMapOrg: MAPOrganization
    val isPrivateRepository: Boolean
    val isPublicRepository: Boolean

    companion object {
        private val PublicBrisaria: Organization = object : Organization {
            override val avatarUrl: String = ""
            override val name: String = "Personal"
            override val description: String? = ""
            override val key = MAPOrganization.getPublicBrisaria().key
            override val asMapOrg = MAPOrganization.getPublicBrisaria()
            override val isPrivateRepository = MAPOrganization.getPublicBrisaria().isPrivate_repository
            // Derived from isPrivateRepository, so the two flags are always opposite.
            override val isPublicRepository = !this.isPrivateRepository
        }
        /**
         * Exact, case-sensitive match on the key; other organizations never count as Brisaria.
         */
        val Organization.isBrisaria get() = key == "Brisaria"
        /**
         * Shown to users as "Personal", backed by the SDK's public Brisaria organization.
         */
        val DEFAULT_ORGANIZATION: Organization = PublicBrisaria
    }
}
