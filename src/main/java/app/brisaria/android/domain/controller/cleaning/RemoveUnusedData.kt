/*
 * Declares two operations that maintain the app's stored preferences for a given Context.
 */
package app.brisaria.android.domain.controller.cleaning

import android.content.Context

interface RemoveUnusedData {
    fun cleanSharedPreferences(context : Context)
    fun migrateOldPreferences(context: Context)
}
