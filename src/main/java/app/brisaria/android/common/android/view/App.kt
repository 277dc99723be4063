/*
 * Reads the installed app's version name once, when this top-level value is first initialized, via
 * the application context.
 */
package app.brisaria.android.common.android.view

import android.content.pm.PackageManager
import app.brisaria.android.presentation.BrisariaApplication

val brisariaAppVersion: String =
    kotlin.run {
        try {
            val info =
                BrisariaApplication.appContext.packageManager
                    .getPackageInfo(BrisariaApplication.appContext.packageName, 0)
            // Falls back to "not_set" when the version name is null or the package lookup throws.
            info?.versionName ?: "not_set"
        } catch (e: PackageManager.NameNotFoundException) {
            "not_set"
        }
    }
