/*
 * Replacement for com.facebook.cryptopub.CryptoPubNative, a native library that no registry
 * serves. It really encrypts, in Java: a hybrid scheme where a fresh AES-256-GCM key seals the
 * password (the timestamp is bound in as associated data) and RSA-OAEP (SHA-256, MGF1 SHA-256)
 * under the fetched public key seals that AES key. Layout of the result:
 * [1][keyId][iv: 12 bytes][length of the sealed key: 2 bytes][sealed key][ciphertext with tag].
 * The local server (stubs/server) holds the private key and undoes it.
 */
package com.facebook.cryptopub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class CryptoPubNative {
  public static final OAEPParameterSpec OAEP =
      new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

  public byte[] encrypt(int keyId, String publicKeyPem, String password, String timestamp)
      throws Exception {
    String base64 = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    PublicKey publicKey =
        KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    SecretKey aesKey = generator.generateKey();
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);

    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
    rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEP);
    byte[] sealedKey = rsa.doFinal(aesKey.getEncoded());

    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
    aes.updateAAD(timestamp.getBytes(StandardCharsets.UTF_8));
    byte[] sealedPassword = aes.doFinal(password.getBytes(StandardCharsets.UTF_8));

    return ByteBuffer.allocate(2 + iv.length + 2 + sealedKey.length + sealedPassword.length)
        .put((byte) 1)
        .put((byte) keyId)
        .put(iv)
        .putShort((short) sealedKey.length)
        .put(sealedKey)
        .put(sealedPassword)
        .array();
  }
}
