/*
 * Wraps a raw token string as a user or application token. Both kinds build the same OAuth header
 * value.
 */
package app.brisaria.android.domain.model.authentication

sealed class Token(val value: String) {
    abstract fun getAsAuthorizationString(): String

    class UserToken(token: String) : Token(token) {
        /**
         * For example, value "abc" gives "OAuth abc".
         */
        override fun getAsAuthorizationString() = "OAuth $value"
    }
    class ApplicationToken(token: String) : Token(token) {
        override fun getAsAuthorizationString() = "OAuth $value"
    }
}
