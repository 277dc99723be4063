package app.brisaria.android.domain.model.authentication

/**
 * Both subclasses build the same header value: "OAuth " followed by the raw token.
 */
sealed class Token(val value: String) {
    abstract val asAuthorizationString: String

    class UserToken(token: String) : Token(token) {
        override val asAuthorizationString = "OAuth $value"
    }
    class ApplicationToken(token: String) : Token(token) {
        override val asAuthorizationString = "OAuth $value"
    }
}
