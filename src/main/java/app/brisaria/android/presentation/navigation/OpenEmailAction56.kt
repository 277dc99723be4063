package app.brisaria.android.presentation.navigation

import android.app.Activity
import app.brisaria.android.common.device.phone.openEmail

class OpenEmailAction56(
    val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        // Holds the Activity for as long as this callback stays referenced.
        openEmail(activity)
    }
}
