/*
 * Records which permissions have already been requested, keyed by the permission string, in a
 * private preferences file; this class only ever sets flags to true.
 */
package app.brisaria.android.common.design.components.permissions

import android.content.Context
import android.content.SharedPreferences

internal class PermissionsSharedPreferencesManager(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("PermissionsSharedPreferences", Context.MODE_PRIVATE)

    fun saveAskedForPermission(permission: String) {
        // apply() writes to disk asynchronously, but the in-memory value is visible to
        // hasAskedForPermission at once.
        sharedPreferences
            .edit()
            .putBoolean(permission, true)
            .apply()
    }

    /**
     * A permission that was never saved reads as false.
     */
    fun hasAskedForPermission(permission: String): Boolean =
        sharedPreferences.getBoolean(permission, false)
}
