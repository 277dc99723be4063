package app.brisaria.android.domain.controller.theme

import app.brisaria.android.domain.controller.ParentController
import kotlinx.coroutines.flow.StateFlow

interface ThemeController : ParentController {
    val selectedTheme: StateFlow<BrisariaTheme>
    /**
     * Themes the user can pick from.
     */
    val themeList: StateFlow<List<BrisariaTheme>>

    fun setBrisariaTheme(theme: BrisariaTheme)
}

/** The selected theme, for callers that ask for it as a getter call. */
fun ThemeController.getSelectedTheme(): StateFlow<BrisariaTheme> = selectedTheme
