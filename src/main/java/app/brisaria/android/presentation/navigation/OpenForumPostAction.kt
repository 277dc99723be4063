/*
 * Wraps opening one fixed forum post address from an Activity as a no-argument lambda.
 */
package app.brisaria.android.presentation.navigation

import android.app.Activity

import app.brisaria.android.common.device.phone.openUrl

class OpenForumPostAction(private val activity: Activity) :
  () -> Unit {
  override fun invoke() {
    activity.openUrl("https://forum.brisaria.com/t/updated-android-app-design-what-do-you-think/7690")
  }
}
