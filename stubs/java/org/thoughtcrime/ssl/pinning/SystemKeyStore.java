/*
 * Stand-in for org.thoughtcrime.ssl.pinning.SystemKeyStore (AndroidPinning), which no registry
 * serves: it holds the trust store that a pinning trust manager validates chains against.
 */
package org.thoughtcrime.ssl.pinning;

import java.security.KeyStore;

public class SystemKeyStore {
  public final KeyStore trustStore;

  public SystemKeyStore(KeyStore trustStore) {
    this.trustStore = trustStore;
  }
}
