/*
 * Compose content that draws the rate popup inside the app theme, passing on the compose view, its
 * parent group and the upload list fragment.
 */
package app.brisaria.android.old.upload

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import app.brisaria.android.common.design.theme.BrisariaTheme

class AddRatePopupContent(private val view: ComposeView, private val group: ViewGroup, private val fragment: UploadSequencesListFragment) {

    @Composable
    operator fun invoke() {
        BrisariaTheme {
            RatePopupBrisariaContent(view, group, fragment)
        }
    }
}
