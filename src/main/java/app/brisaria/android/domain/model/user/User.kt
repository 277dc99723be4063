/*
 * Read-only view of a signed-in user that can be converted to the SDK user type.
 */
package app.brisaria.android.domain.model.user

import com.brisaria.sdk.metadata.MAPUser

interface User {
    val userName: String
    val userId: String
    val token: String
    val email: String
    val asMapUser: MAPUser
}
