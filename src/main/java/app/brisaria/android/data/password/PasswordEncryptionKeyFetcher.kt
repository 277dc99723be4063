package app.brisaria.android.data.password

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import libraries.passwordencryption.fetcher.PasswordEncryptionKeyFetcherCallback
import libraries.passwordencryption.model.PasswordEncryptionFetchFlow

/**
 * Fetches the password encryption key from the server (pwd_key_fetch) off the main thread, with
 * the current access token, and hands it (or the failure) to the controller's callback.
 */
class PasswordEncryptionKeyFetcher : libraries.passwordencryption.fetcher.PasswordEncryptionKeyFetcher {

    override fun fetchKey(
        encryptionVersion: Int,
        flow: PasswordEncryptionFetchFlow,
        callback: PasswordEncryptionKeyFetcherCallback
    ) {
        ParentController.applicationScope.launch(Dispatchers.IO) {
            try {
                callback.onKeyFetched(
                    AuthenticationControllerImpl.brisariaServerFacade.getPwdEncryptionKey(
                        AuthenticationControllerImpl.accessToken.value
                    ),
                    null
                )
            } catch (e: Exception) {
                callback.onKeyFetched(null, e)
            }
        }
    }
}
