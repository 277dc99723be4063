package app.brisaria.android.domain.model.authentication

/**
 * A fun interface, so a lambda returning a Token can implement it.
 */
fun interface AccessTokenProvider {
    fun getAccessToken(): Token
}
