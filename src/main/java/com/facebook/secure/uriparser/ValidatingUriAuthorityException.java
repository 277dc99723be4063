/*
 * Carries a failure message together with the authority parts that were pulled out before
 * validation stopped, so a caller can see how far parsing got.
 */
package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

/** Thrown by {@link ValidatingUriAuthority#parse(String)} when an authority string is malformed. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValidatingUriAuthorityException extends Exception {
  /**
   * Parts not yet reached when parsing stopped are null; an invalid port keeps all three parts.
   */
  final ValidatingUriAuthority mAuthority;

  public ValidatingUriAuthorityException(
      String message, Throwable cause, ValidatingUriAuthority authority) {
    super(message, cause);
    this.mAuthority = authority;
  }

  public ValidatingUriAuthorityException(String message, ValidatingUriAuthority authority) {
    super(message);
    this.mAuthority = authority;
  }

  ValidatingUriAuthority getAuthority() {
    return mAuthority;
  }
}
