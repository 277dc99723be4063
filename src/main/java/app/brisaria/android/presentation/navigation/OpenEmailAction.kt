package app.brisaria.android.presentation.navigation

import android.app.Activity

import app.brisaria.android.common.device.phone.openEmail

/**
 * Opens the email composer through openEmail on each invoke.
 */
private class OpenEmailAction(private val activity: Activity) : () -> Unit {
  override fun invoke() {
    activity.openEmail()
  }
}
