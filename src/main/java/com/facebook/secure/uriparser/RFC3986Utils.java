package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

import java.text.BreakIterator;

/** Character classes of RFC 3986 (section 2), for code points. */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class RFC3986Utils {

  private RFC3986Utils() {}

  static boolean isASCIILetter(int codePoint) {
    return (codePoint >= 'a' && codePoint <= 'z') || (codePoint >= 'A' && codePoint <= 'Z');
  }

  static boolean isASCIILetterOrDigit(int codePoint) {
    return isASCIILetter(codePoint) || (codePoint >= '0' && codePoint <= '9');
  }

  static boolean isHexDigit(int codePoint) {
    return (codePoint >= '0' && codePoint <= '9')
        || (codePoint >= 'a' && codePoint <= 'f')
        || (codePoint >= 'A' && codePoint <= 'F');
  }

  /** unreserved = ALPHA / DIGIT / "-" / "." / "_" / "~" */
  static boolean isUnreserved(int codePoint) {
    return isASCIILetterOrDigit(codePoint)
        || codePoint == '-'
        || codePoint == '.'
        || codePoint == '_'
        || codePoint == '~';
  }

  /** sub-delims = "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "=" */
  static boolean isSubDelimiter(int codePoint) {
    return "!$&'()*+,;=".indexOf(codePoint) >= 0;
  }

  /**
   * Checks the two characters of a percent-encoding: the one at the iterator's position (just
   * after the '%') and the next one must be hex digits. The iterator is left on the second.
   */
  static void throwIfInvalidHexPair(BreakIterator bi, String s) {
    throwIfNotHexDigit(bi.current(), s);
    throwIfNotHexDigit(bi.next(), s);
  }

  private static void throwIfNotHexDigit(int index, String s) {
    if (index == BreakIterator.DONE || index >= s.length() || !isHexDigit(s.codePointAt(index))) {
      throw new IllegalArgumentException("Expected a hex digit at string index " + index);
    }
  }
}
