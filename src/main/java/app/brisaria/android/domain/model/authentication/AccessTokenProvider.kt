package app.brisaria.android.domain.model.authentication

/**
 * Gives the token that calls to the server go out with; every caller reads it as accessToken.
 */
interface AccessTokenProvider {
    val accessToken: Token
}
