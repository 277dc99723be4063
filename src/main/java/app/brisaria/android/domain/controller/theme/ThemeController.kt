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
