/*
 * Holds constants for certificate pinning: an expiry window, an expiry timestamp, and two lists of
 * base64-encoded SHA-256 pins, one general and one internal.
 */
package com.facebook.netlite.certificatepinning.internal;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class CertificatePinningData {
  /**
   * 31536000000 ms is 365 days, from 365 × 86400000.
   */
  public static final long PINNING_EXPIRATION_MS = 31536000000L;

  /**
   * In Unix seconds rather than milliseconds, unlike the window above, so any comparison with
   * millisecond clocks must convert units first.
   */
  public static final long PINNING_EXPIRATION_UNIX_TIMESTAMP = 1782442874L;

  // Base64-encoded SHA-256 pins.
  public static final String[] FB_CERT_SHA256_PINS =
      new String[] {
        "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=",
        "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs=",
        "grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=",
        "58qRu/uxh4gFezqAcERupSkRYBlBAvfcw7mEjGPLnNU=",
        "r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
        "i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=",
        "uUwZgwDOxcBXrQcntwu+kYFpkiVkOaezL0WYEZ3anJc=",
        "WoiWRyIOVNa9ihaBciRSC7XHjliYS9VwUGOIud4PB18=",
        "Wd8xe/qfTwq3ylFNd3IpaqLHZbh2ZNCLluVzmeNkcpw=",
        "ape1HIIZ6T5d7GS61YBs3rD4NVvkfnVwELcCRW4Bqv0=",
        "oC+voZLIy4HLE0FVT5wFtxzKKokLDRKY1oNkfJYe+98=",
        "K87oWBWM9UZfyddvDfoxL+8lpNyoUB2ptGtn0fv6G2Q=",
        "cGuxAXyFXFkWm61cF4HPWX8S0srS9j0aSqN0k4AP+4A=",
        "aCdH+LpiG4fN07wpXtXKvOciocDANj0daLOJKNJ4fx4=",
        "rn+WLLnmp9v3uDP7GPqbcaiRdd+UnCMrap73yz3yu/w=",
        "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "q4PO2G2cbkZhZ82+JgmRUyGMoAeozA+BSXVXQWB8XWQ="
      };

  /**
   * Kept apart from the general pin list so callers can choose which set to check against.
   */
  public static final String[] FB_INTERNAL_CERT_SHA256_PINS =
      new String[] {
        "7AhOJILp8Za8ynfo1/vxGzDrBXgYSONtNyiWptw2Q+g=",
        "9mgSamFIPhBTta7QSyJExQ508KsU1Fm3yw+pzPBAsKs="
      };
}
