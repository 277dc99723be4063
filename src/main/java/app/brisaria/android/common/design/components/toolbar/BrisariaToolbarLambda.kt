/*
 * Holds a single no-op composable row lambda, created once as an object property.
 */
package app.brisaria.android.common.design.components.toolbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object BrisariaToolbarLambda {
    // Empty row content.
    val lambda1: @Composable RowScope.() -> Unit = {}
}
