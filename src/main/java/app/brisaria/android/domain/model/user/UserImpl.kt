/*
 * Users can only be created through the factory, which turns a null name, id or email into an
 * empty string, while the token must be non-null. The SDK user is built once from name, id and
 * token, without the email.
 */
package app.brisaria.android.domain.model.user

import com.brisaria.sdk.metadata.MAPUser

class UserImpl private constructor(
    override val userName: String,
    override val userId: String,
    override val token: String,
    override val email: String
) : User {
    override val asMapUser = MAPUser(userName, userId, token)

    companion object {
        fun constructUser(
            userName: String?,
            userId: String?,
            token: String,
            email: String?
        ): User = UserImpl(userName ?: "", userId ?: "", token, email ?: "")
    }
}
