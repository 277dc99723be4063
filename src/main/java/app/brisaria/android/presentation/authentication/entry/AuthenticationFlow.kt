/*
 * Enumerates three authentication flow choices: login, registration and guest.
 */
package app.brisaria.android.presentation.authentication.entry

enum class AuthenticationFlow {
    LOGIN,
    REGISTRATION,
    GUEST
}
