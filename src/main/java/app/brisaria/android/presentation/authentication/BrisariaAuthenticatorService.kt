/*
 * Answers each bind request with the binder of a new AccountAuthenticator created for this
 * service.
 */
package app.brisaria.android.presentation.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.brisaria.android.old.account.AccountAuthenticator

class BrisariaAuthenticatorService : Service() {
  override fun onBind(intent: Intent): IBinder {
    return AccountAuthenticator(this).iBinder
  }
}
