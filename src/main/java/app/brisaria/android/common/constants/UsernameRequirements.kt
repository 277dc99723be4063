/*
 * Usernames run 3 to 32 characters, drawn from letters, digits, underscore or hyphen.
 */
package app.brisaria.android.common.constants

object UsernameRequirements {
    const val minUsernameLength = 3
    const val maxUsernameLength = 32
    /**
     * The * lets the regex match an empty string, so only the length minimum rules that case out.
     */
    const val usernameRegex = "^[a-zA-Z0-9_-]*\$"
}
