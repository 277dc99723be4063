/*
 * Minimum password length is 6, so a 5-character password falls short.
 */
package app.brisaria.android.common.constants

object PasswordRequirements {
    const val minPasswordLength = 6
}
