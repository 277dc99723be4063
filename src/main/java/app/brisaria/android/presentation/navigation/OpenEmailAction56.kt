/*
 * Delegates to the activity's openEmail extension; no navigation controller is involved here.
 */
package app.brisaria.android.presentation.navigation

import android.app.Activity
import app.brisaria.android.common.device.phone.openEmail

fun launchChangePassword(activity: Activity) {
    activity.openEmail()
}
