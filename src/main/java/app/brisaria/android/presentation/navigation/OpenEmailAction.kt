package app.brisaria.android.presentation.navigation

import android.app.Activity
import app.brisaria.android.common.device.phone.openEmail

/**
 * Opens the email composer through openEmail on each invoke.
 */
fun launchResetPassword(activity: Activity) {
    activity.openEmail()
}

/** After signing up, the confirmation link waits in the email app, and logging in follows it. */
fun launchLogin(activity: Activity) = activity.openEmail()
