package com.facebook.netlite.certificatepinning.internal;

/* Interface encapsulating retrieving timestamps, for use in testing. */
public interface TimeSupplier {
  /**
   * Default supplier that reads the wall clock; tests can supply fixed times.
   */
  static TimeSupplier system() {
    return new TimeSupplier() {
      @Override
      public long currentTimeMillis() {
        return System.currentTimeMillis();
      }
    };
  }

  long currentTimeMillis();
}
