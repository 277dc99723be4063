package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

/** Thrown by {@link ValidatingUri#parse(String)} when a uri string is malformed. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValidatingUriException extends Exception {
  /**
   * Uri as parsed up to the point of failure.
   */
  final ValidatingUri mParsedUri;

  public ValidatingUriException(String message, Throwable cause, ValidatingUri parsedUriString) {
    super(message, cause);
    this.mParsedUri = parsedUriString;
  }

  public ValidatingUriException(String message, ValidatingUri parsedUriString) {
    super(message);
    this.mParsedUri = parsedUriString;
  }

  /**
   * Returns the partially parsed uri as a string.
   *
   * @param flags Flags to pass to {@link ValidatingUri#toString(int)}
   */
  public String getPartialUriString(int flags) {
    // Flags pass straight through, so redaction of the partial uri follows
    // ValidatingUri#toString(int).
    return mParsedUri.toString(flags);
  }
}
