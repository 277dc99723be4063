/*
 * Holds the selected app theme as a flow, seeded from the stored "pref_theme" id and written back
 * there on each change. A single shared instance comes from getInstance(), built lazily on first
 * use. setBrisariaTheme updates the flow first and then saves the id.
 */
package app.brisaria.android.domain.controller.theme

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.presentation.BrisariaApplication
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor is private; obtain the controller through getInstance(), which uses the app's
 * default SharedPreferences.
 */
class ThemeControllerImpl private constructor(val prefs: SharedPreferences) : ThemeController {

    /**
     * A stored id that is missing or unknown resolves to SYSTEM_DEFAULT through getThemeById.
     */
    override val selectedTheme: StateFlow<BrisariaTheme> =
        MutableStateFlow(
            getThemeById(
                prefs.getString(
                    "pref_theme",
                    BrisariaTheme.SYSTEM_DEFAULT.id
                )
            )
        )

    override val themeList: StateFlow<List<BrisariaTheme>> =
        MutableStateFlow(
            listOf(
                BrisariaTheme.SYSTEM_DEFAULT,
                BrisariaTheme.LIGHT,
                BrisariaTheme.DARK
            )
        )

    override fun setBrisariaTheme(theme: BrisariaTheme) {
        // Relies on selectedTheme being built as a MutableStateFlow above, so collectors see the
        // new theme before the preference write is queued.
        selectedTheme.asMutable().value = theme
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("pref_theme", theme.id).apply()
    }

    /**
     * Maps a stored id back to its enum value; for example "dark_theme" gives DARK, while null or
     * any unmatched string gives SYSTEM_DEFAULT.
     */
    private fun getThemeById(id: String?): BrisariaTheme {
        return when (id) {
            BrisariaTheme.LIGHT.id -> BrisariaTheme.LIGHT
            BrisariaTheme.DARK.id -> BrisariaTheme.DARK
            else -> BrisariaTheme.SYSTEM_DEFAULT
        }
    }

    companion object {

        /**
         * SYNCHRONIZED keeps this to one instance even when several threads access it first.
         * BrisariaApplication.appContext must be available on that first access.
         */
        private val singleton: ThemeControllerImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ThemeControllerImpl(
                PreferenceManager.getDefaultSharedPreferences(BrisariaApplication.appContext)
            )
        }

        fun getInstance(): ThemeControllerImpl = singleton
    }
}
