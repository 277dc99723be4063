/*
 * Part of the local server (see LocalServer.kt): its password encryption key pair. The public half
 * goes out on /pwd_key_fetch; the private half undoes what the app's CryptoPubNative replacement
 * sealed: "#PWD_ENC:2:<timestamp>:<base64>" (or the tagged raw fallback "#PWD_ENC:0:...").
 */
package localserver

import com.facebook.cryptopub.CryptoPubNative
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PasswordKey {
    const val KEY_ID = 7
    const val SECONDS_TO_LIVE = 3600L

    /** One pair per class loader, so an app that kept the key from an earlier start still matches. */
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    val publicKeyPem: String =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.public.encoded) +
            "\n-----END PUBLIC KEY-----\n"

    class Undecryptable(message: String) : Exception(message)

    /** The password the app meant, and the version it came in (2 sealed, 0 raw); untagged text is taken as is. */
    fun open(sent: String): Pair<String, Int> {
        val parts = sent.split(":", limit = 4)
        if (parts.size != 4 || !parts[0].startsWith("#PWD_")) return sent to 0
        val (_, version, timestamp, payload) = parts
        if (version == "0") return payload to 0
        try {
            val buffer = ByteBuffer.wrap(Base64.getDecoder().decode(payload))
            if (buffer.get() != 1.toByte() || buffer.get().toInt() and 0xff != KEY_ID) throw Undecryptable("Unknown key")
            val iv = ByteArray(12).also { buffer.get(it) }
            val sealedKey = ByteArray(buffer.short.toInt()).also { buffer.get(it) }
            val sealedPassword = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, pair.private, CryptoPubNative.OAEP) }
            val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(rsa.doFinal(sealedKey), "AES"), GCMParameterSpec(128, iv))
                updateAAD(timestamp.toByteArray())
            }
            return String(aes.doFinal(sealedPassword)) to version.toInt()
        } catch (e: Undecryptable) {
            throw e
        } catch (e: Exception) {
            throw Undecryptable("Can't decrypt the password: $e")
        }
    }
}
