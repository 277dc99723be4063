/*
 * Theme choices, each carrying the string id stored in preferences.
 */
package app.brisaria.android.domain.controller.theme

enum class BrisariaTheme(val id: String) {
    SYSTEM_DEFAULT("system_default_theme"),
    LIGHT("light_theme"),
    DARK("dark_theme")
}
