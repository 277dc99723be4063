package com.facebook.common.errorreporting;

import javax.annotation.concurrent.ThreadSafe;

/** Interface to read gatekeepers relevant to error reporting. */
@ThreadSafe
public interface ErrorReportingGkReader {
  /** Return whether failing harder on soft errors is disabled. */
  boolean isFailHarderFatalDisabled();

  /** Return whether soft error reporting is disabled. */
  boolean isSoftErrorReportingDisabled();

  /** Return whether native-initiated soft errors should be reported. */
  boolean shouldReportNativeSoftErrors();
}
