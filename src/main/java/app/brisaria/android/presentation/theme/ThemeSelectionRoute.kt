/*
 * Thin composable entry that passes the view model and back callback straight to
 * ThemeSelectionScreen.
 */
package app.brisaria.android.presentation.theme

import androidx.compose.runtime.Composable

@Composable
fun ThemeSelectionRoute(
    themeSelectionViewModel: ThemeSelectionViewModel,
    onNavigateBack: () -> Unit
) {
    ThemeSelectionScreen(
        themeSelectionViewModel,
        onNavigateBack,
    )
}
