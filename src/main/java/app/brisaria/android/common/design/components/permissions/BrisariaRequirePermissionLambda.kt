package app.brisaria.android.common.design.components.permissions

import androidx.compose.runtime.Composable

/**
 * A single object instance, so every caller shares one lambda.
 */
internal object BrisariaRequirePermissionLambda {
    // Empty content; both the granted flag and the permission map are ignored.
    val lambda1: @Composable (Boolean, Map<String, Boolean>) -> Unit = { _, _ -> }
}
