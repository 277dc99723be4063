package com.facebook.secure.uriparser;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.text.BreakIterator;

import javax.annotation.Nullable;

/**
 * Represents the userinfo, host, and port string sections from a Uri's authority section
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValidatingUriAuthority {
  /**
   * Each section is the raw substring of the authority. Null means the section was absent, or
   * parsing failed before reaching it.
   */
  @Nullable final String mUserInfo;
  @Nullable final String mHost;
  @Nullable final String mPort;
  /**
   * Set only when the user info holds a '%' escape. getUserInfo decodes only when it is true.
   */
  final boolean mHasPercentEncoded;

  /**
   * Leaves mHasPercentEncoded false, so getUserInfo returns the user info unchanged.
   */
  ValidatingUriAuthority(
      @Nullable String userInfo, @Nullable String host, @Nullable String port) {
    mUserInfo = userInfo;
    mHost = host;
    mPort = port;
    mHasPercentEncoded = false;
  }

  ValidatingUriAuthority(
      @Nullable String userInfo, @Nullable String host, @Nullable String port, boolean hasPercentEncoded) {
    mUserInfo = userInfo;
    mHost = host;
    mPort = port;
    mHasPercentEncoded = hasPercentEncoded;
  }

  /**
   * Returns the user info section of the authority, if present.
   * <p>
   * If the user info contains percent encoded characters they will be decoded, the user info string
   * cannot be returned to its original form. To retrieve the encoded user info use
   * {@link ValidatingUriAuthority#getEncodedUserInfo()}.
   */
  @Nullable
  public String getUserInfo() {
    // Without a '%' escape the raw string is returned, so a literal '+' is kept as-is.
    if (mUserInfo != null && mHasPercentEncoded) {
      try {
        // URLDecoder also turns '+' into a space, so "a+b%21" becomes "a b!".
        return URLDecoder.decode(mUserInfo, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this branch is not expected to
        // run.
        return null;
      }
    } else {
      return mUserInfo;
    }
  }

  /**
   * Returns the raw user info section of the authority.
   */
  @Nullable
  public String getEncodedUserInfo() {
    return mUserInfo;
  }

  /**
   * Returns the host section of the authority. This is either a registered name string or an IPv4
   * or IPv6 literal.
   */
  @Nullable
  public String getHost() {
    return mHost;
  }

  /**
   * Returns the port section of the authority.
   */
  @Nullable
  public String getPort() {
    return mPort;
  }

  @Override
  public String toString() {
    return toString(0 /* defaultFlags */);
  }

  /**
   * Returns string form of authority as in {@link android.net.Uri}
   *
   * @param flags Option flags to control what portions of the authority are logged. Bit 1 includes
   * the user info, otherwise it is redacted.
   */
  public String toString(
      int flags) {
    // Without decoding, percent escapes appear exactly as they were in the input.
    return toString(flags, false);
  }

  /**
     * Returns string form of authority as in {@link android.net.Uri}
     *
     * @param flags Option flags to control what portions of the authority are logged. Bit 1
     * includes the user info, otherwise it is redacted.
     * @param shouldDecode Decide whether the output should be decoded or not
     */
    public String toString(
        int flags, boolean shouldDecode) {
      StringBuilder sb = new StringBuilder();
      // Empty or null user info adds nothing, not even the '@'. With bit 1 clear it prints as
      // "<REDACTED>@"; with flags 1, "a%40b" and host "h" and port "80" give "a%40b@h:80".
      if (!TextUtils.isEmpty(mUserInfo)) {
        if ((flags & 1) != 0) {
          if (shouldDecode) {
            sb.append(getUserInfo());
          } else {
            sb.append(mUserInfo);
          }
          sb.append("@");
        } else {
          sb.append("<REDACTED>").append("@");
        }
      }
      if (!TextUtils.isEmpty(mHost)) {
        sb.append(mHost);
      }
      if (!TextUtils.isEmpty(mPort)) {
        sb.append(":").append(mPort);
      }
      return sb.toString();
    }

  /**
   * Calls {@link ValidatingUriAuthority#parse(BreakIterator, String)} with a {@link
   * BreakIterator#getCharacterInstance()}.
   */
  static ValidatingUriAuthority parse(final String authority)
      throws ValidatingUriAuthorityException {
    return parse(BreakIterator.getCharacterInstance(), authority);
  }

  /**
   * Performs parsing and validation on a Uri authority string. This includes unpackaging user info,
   * host, and port strings and ensuring that all of these sections are well formed.
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static ValidatingUriAuthority parse(final BreakIterator characterIterator, final String authority)
      throws ValidatingUriAuthorityException {
    boolean hasPercentEncoded = false;
    String userInfo = null;
    int hostStart = 0;

    // User info ends at the first '@', so any later '@' stays in the host part.
    int commercialAt = authority.indexOf('@');
    // A leading '@' (index 0) is not split off and stays at the front of the host string.
    if (commercialAt > 0) {
      userInfo = authority.substring(0, commercialAt);
      hostStart = commercialAt + 1;
    }

    try {
      // Null user info passes through and returns false.
      hasPercentEncoded = throwOnInvalidUserInfo(characterIterator, userInfo);
    } catch (IllegalArgumentException ex) {
      throw new ValidatingUriAuthorityException(
          "Invalid userinfo", ex, new ValidatingUriAuthority(userInfo, null, null));
    }

    // For example "user@" has hostStart 5, which equals the length, so it fails here.
    if (hostStart >= authority.length()) {
      throw new ValidatingUriAuthorityException(
          "No host string was present",
          new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
    }

    String hostAndPort = authority.substring(hostStart);

    String host = null;
    String port = null;

    // The last colon is taken so that colons inside an IPv6 literal do not end the host early.
    int lastColon = hostAndPort.lastIndexOf(':');
    // Colon at index 0 means the host is empty, as in ":80" or "user@:80".
    if (lastColon == 0) {
      throw new ValidatingUriAuthorityException(
          "Host string started with colon (':')",
          new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
    }

    // A bracketed host is an IP literal. It runs from '[' to the last ']', brackets included.
    if (hostAndPort.startsWith("[")) {
      int lastRightBracket = hostAndPort.lastIndexOf(']');
      if (lastRightBracket < 0) {
        throw new ValidatingUriAuthorityException(
            "IPFutureV6 / IPFutureAddress missing closing bracket",
            new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
      }
      int portStart = lastRightBracket + 1;
      host = hostAndPort.substring(0, portStart);
      throwIfInvalidIPLiteral(characterIterator, host);
      // "[::1]" (portStart 5, length 5) and "[::1]:" (portStart 5, length 6) both end here with no
      // port. The trailing colon is dropped.
      if (portStart >= hostAndPort.length() - 1) {
        return new ValidatingUriAuthority(userInfo, host, null, hasPercentEncoded);
      }
    }
    // Host is still null only when the authority did not start with '['.
    if (host == null) {
      String registeredName;
      if (lastColon < 0) {
        registeredName = hostAndPort;
      } else {
        // For example "example.com:8080" gives "example.com". Any earlier colon stays in the name
        // and goes through the character check.
        registeredName = hostAndPort.substring(0, lastColon);
      }
      try {
        throwIfInvalidRegisteredName(characterIterator, registeredName);
        host = registeredName;
      } catch (IllegalArgumentException ex) {
        throw new ValidatingUriAuthorityException(
            "Invalid host name",
            ex,
            new ValidatingUriAuthority(userInfo, registeredName, null, hasPercentEncoded));
      }
    }

    // A bracketed host reaches here only with text after ']'. Its lastColon is then the port
    // separator, as in "[::1]:80".
    if (lastColon > 0) {
      port = hostAndPort.substring(lastColon + 1);
      try {
        // Empty, signed-overflowing or non-decimal text throws NumberFormatException. That is an
        // IllegalArgumentException, so the catch below handles it, as it does the negative case.
        // The port is kept as the original string.
        long portInt = Long.parseLong(port, 10);
        if (portInt < 0) {
          throw new NumberFormatException("Port cannot be negative " + portInt);
        }
      } catch (IllegalArgumentException ex) {
        throw new ValidatingUriAuthorityException(
            "Invalid port number",
            ex,
            new ValidatingUriAuthority(userInfo, host, port, hasPercentEncoded));
      }
    }

    return new ValidatingUriAuthority(userInfo, host, port, hasPercentEncoded);
  }

  /**
   * The user info section of a URIs authority is defined to be: *(unreserved / pct-encoded /
   * sub-delims / ":")
   *
   * @return true iff the user info string contains percent encoded characters
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static boolean throwOnInvalidUserInfo(BreakIterator characterIterator, @Nullable String userInfo)
      throws IllegalArgumentException {
    // Empty or null user info is valid and has no escapes.
    if (TextUtils.isEmpty(userInfo)) {
      return false;
    }
    characterIterator.setText(userInfo);
    final int len = userInfo.length();
    boolean containsPercentEncoded = false;
    int nextCharacterIterIndex = BreakIterator.DONE;
    // Start at the first element, we checked for empty string above.
    int currentCharacterIterIndex = characterIterator.current();
    int currentCodePoint = userInfo.codePointAt(currentCharacterIterIndex);
    nextCharacterIterIndex = currentCharacterIterIndex;
    // BreakIterator.DONE is -1, which is also below len, so the loop needs the separate check to
    // stop.
    while (nextCharacterIterIndex < len) {
      if (nextCharacterIterIndex == BreakIterator.DONE) {
        break;
      }
      currentCharacterIterIndex = nextCharacterIterIndex;
      currentCodePoint = userInfo.codePointAt(currentCharacterIterIndex);

      // no need to check surrounding characters, if it is unreserved or sub-delim, it's good
      if (RFC3986Utils.isUnreserved(currentCodePoint)
          || RFC3986Utils.isSubDelimiter(currentCodePoint)) {
        nextCharacterIterIndex = characterIterator.next();
        continue;
      }

      // Only the first code point of each user-perceived character reaches this check. ':' and '?'
      // are accepted with no further check.
      switch (currentCodePoint) {
        case '%':
          containsPercentEncoded = true;
          // The shared iterator is moved off the '%' before the hex-pair check. The error index
          // reported is that of the '%'.
          try {
            characterIterator.next();
            RFC3986Utils.throwIfInvalidHexPair(characterIterator, userInfo);
          } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(
                "UserInfo contains invalid percent encoded character at string index "
                    + currentCharacterIterIndex,
                ex);
          }
          break;
        case ':':
        case '?':
          break;
        default:
          throw new IllegalArgumentException(
              "UserInfo contains illegal character "
                  + new String(new int[] {currentCodePoint}, 0, 1)
                  + " at string index "
                  + currentCharacterIterIndex);
      }
      nextCharacterIterIndex = characterIterator.next();
    }
    return containsPercentEncoded;
  }

  /**
   * Registered names are defined to be *(unreserved / pct-encoded / sub-delims) These rules overlap
   * with Uri host string, and while a Uri host may also be an IP literal or IPV4Address, we are
   * only interested in validating the characters in the string and have already handled the more
   * specific cases elsewhere.
   *
   * @see {@link ValidatingUriAuthority#throwIfInvalidIPLiteral(BreakIterator, String)} and
   * {@link ValidatingUriAuthority#throwOnInvalidUserInfo(BreakIterator, String)}
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static void throwIfInvalidRegisteredName(BreakIterator characterIterator, String host)
      throws IllegalArgumentException {
    if (TextUtils.isEmpty(host)) {
      throw new IllegalArgumentException("Host cannot be empty");
    }

    characterIterator.setText(host);
    final int len = host.length();
    int currentCharacterIterIndex = characterIterator.current();
    int currentCodePoint = 0;
    // An empty host was rejected above, so the first character is always examined.
    while (currentCharacterIterIndex != BreakIterator.DONE && currentCharacterIterIndex < len) {
      currentCodePoint = host.codePointAt(currentCharacterIterIndex);
      // no need to check surrounding characters, if it is unreserved or sub-delim, it's good
      if (RFC3986Utils.isUnreserved(currentCodePoint)
          || RFC3986Utils.isSubDelimiter(currentCodePoint)) {
        currentCharacterIterIndex = characterIterator.next();
      } else if (currentCodePoint == '%') {
        try {
          // The iterator is moved off the '%' before the hex-pair check, as in
          // throwOnInvalidUserInfo.
          characterIterator.next();
          RFC3986Utils.throwIfInvalidHexPair(characterIterator, host);
        } catch (IllegalArgumentException ex) {
          throw new IllegalArgumentException(
              "Host contains invalid percent encoded character at string index "
                  + currentCharacterIterIndex,
              ex);
        }
        currentCharacterIterIndex = characterIterator.next();
      } else {
        throw new IllegalArgumentException(
            "Host contains illegal character "
                + new String(new int[] {currentCodePoint}, 0, 1)
                + " at string index "
                + currentCharacterIterIndex);
      }
    }
  }

  /**
   * An IP literal in a URL must be surrounded by square brackets and hold an IPV6 address, which
   * may end in an IPV4 address. IPFuture literals are rejected. See RFC3986 section 3.2.2 for
   * details
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static void throwIfInvalidIPLiteral(BreakIterator characterIterator, String maybeLiteral)
      throws IllegalArgumentException {

    if (TextUtils.isEmpty(maybeLiteral)) {
      throw new IllegalArgumentException("IP literal cannot be empty");
    }

    characterIterator.setText(maybeLiteral);
    final int len = maybeLiteral.length();
    int nextCharacterIterIndex = BreakIterator.DONE;

    int currentCharacterIterIndex = characterIterator.current();

    // For a non-empty string this guard is not expected to trigger, since current() starts at the
    // first index.
    if (currentCharacterIterIndex >= len || currentCharacterIterIndex == BreakIterator.DONE) {
      throw new IllegalArgumentException("BreakIterator#current is past the end of string");
    }

    // first char must be square bracket
    {
      int currentCodePoint = maybeLiteral.codePointAt(currentCharacterIterIndex);
      if (currentCodePoint != '[') {
        throw new IllegalArgumentException(
            "Illegal character at start of literal "
                + new String(new int[] {currentCodePoint}, 0, 1));
      }
    }

    nextCharacterIterIndex = characterIterator.next();
    if (nextCharacterIterIndex >= len || nextCharacterIterIndex == BreakIterator.DONE) {
      throw new IllegalArgumentException("No characters after opening bracket '['");
    }

    currentCharacterIterIndex = nextCharacterIterIndex;
    {
      int currentCodePoint = maybeLiteral.codePointAt(currentCharacterIterIndex);
      // '[' followed by 'v' or 'V' marks an IPvFuture literal, which is always rejected.
      if (currentCodePoint == 'V' || currentCodePoint == 'v') {
        throw new IllegalArgumentException("IPFuture address types not supported");
      }
    }

    // To make validation straight forward we roll IPV6 and IPV4 validation into the same mechanism
    // we will treat the octets of IPV4 as hex digits (1-3 digits instead of 1-4)
    // and treat the dots of IPV4 as colons with the constraints, excluding dots, are the same.
    // Finally then double colon must have 1 valid hex digit somewhere in the string (and can appear
    // anywhere)

    int currentColonRun = 0;
    int currentHexDigitRun = 0;
    int totalPieces = 0;
    boolean hasDoubleColon = false;
    // Lets a literal begin with a colon, as in "[::1]", with no hex digit before it.
    boolean firstCharacter = true;
    int currentCodePoint = 0;
    int octets = 0;
    // Holds the digits of the current run; its limit equals the run length. The position/limit
    // calls go through Buffer so they link on runtimes whose CharBuffer lacks the covariant
    // overrides.
    CharBuffer ipv4Pieces = CharBuffer.allocate(4);
    ((Buffer) ipv4Pieces).position(0).limit(0);

    validatingIPLoop:
    while (nextCharacterIterIndex < len) {
      if (nextCharacterIterIndex == BreakIterator.DONE) {
        break;
      }
      currentCharacterIterIndex = nextCharacterIterIndex;
      currentCodePoint = maybeLiteral.codePointAt(currentCharacterIterIndex);
      // Decimal octet digits also take this path. A hex letter in an octet fails later, in the
      // decimal parse.
      if (RFC3986Utils.isHexDigit(currentCodePoint)) {
        // reset colon run on receipt of any non-colon
        currentColonRun = 0;
        if (currentHexDigitRun == 0) {
          // start of new piece
          totalPieces++;
        }
        // 1-3 for octets, 1-4 for hextets
        if (++currentHexDigitRun > 4) {
          throw new IllegalArgumentException(
              "Illegal length hex run >4 characters starting at string index "
                  + (currentCharacterIterIndex - currentHexDigitRun));
        }
        ((Buffer) ipv4Pieces).limit(currentHexDigitRun);
        // Absolute put at the run index. The position stays 0, so the buffer reads as the whole
        // run.
        ipv4Pieces.put(currentHexDigitRun - 1, (char) currentCodePoint);
      } else {
        switch (currentCodePoint) {
          case ':':
            if (++currentColonRun == 2) {
              if (hasDoubleColon) {
                throw new IllegalArgumentException(
                    "Second double colon run detected at string index "
                        + (currentCharacterIterIndex - 2));
              }
              // Valid - doesn't need to follow a hex digit (e.g. can start with "::")
              hasDoubleColon = true;
            } else if (currentColonRun > 2) {
              throw new IllegalArgumentException(
                  "Illegal length colon run starting at string index "
                      + (currentCharacterIterIndex - currentColonRun));
            } else if (!firstCharacter && currentHexDigitRun == 0) {
              throw new IllegalArgumentException(
                  "Missing hex digit before colon at string index " + currentCharacterIterIndex);
            }
            // A colon after any '.' would put hextets after the IPv4 part.
            if (octets > 0) {
              throw new IllegalArgumentException(
                  "IPV4 address is only valid at the end of an IPV6 address string");
            }
            currentHexDigitRun = 0;
            break;
          case '.':
            // validate the octet collected so far, then reset the buffer for the next one
            throwIfInvalidIPV4Octet(ipv4Pieces);
            ((Buffer) ipv4Pieces).position(0).limit(0);
            if (currentHexDigitRun > 0) {
              // our hextet/octet is actually an octet, don't have ipv4 pieces count
              totalPieces--;
            }
            currentHexDigitRun = 0;
            octets++;
            break;
          case ']':
            if (currentCharacterIterIndex != len - 1) {
              throw new IllegalArgumentException(
                  "Characters after closing bracket at string index " + currentCharacterIterIndex);
            }
            // The final octet has no trailing '.', so it is validated and counted here.
            if (octets > 0) {
              throwIfInvalidIPV4Octet(ipv4Pieces);
              if (currentHexDigitRun > 0) {
                // our hextet/octet is actually an octet, don't have ipv4 pieces count
                totalPieces--;
              }
              octets++;
              if (octets == 4) {
                totalPieces += 2;
              }
            }
            break validatingIPLoop;
          default:
            throw new IllegalArgumentException(
                "Illegal character "
                    + new String(new int[] {currentCodePoint}, 0, 1)
                    + " at string index "
                    + currentCharacterIterIndex);
        }
      }

      // A double colon stands for at least one zero piece
      if ((hasDoubleColon && totalPieces > 7) || totalPieces > 8) {
        throw new IllegalArgumentException("IPV6 must have 8 or fewer pieces");
      }

      if (octets > 4) {
        throw new IllegalArgumentException(
            "IPV4 address at the end of IPV6 address must have at most 4 octets");
      }
      firstCharacter = false;
      nextCharacterIterIndex = characterIterator.next();
    }

    // "[::]" passes because its final colon run is 2.
    if (hasDoubleColon) {
      // validation after the loop so that the loop logic is straight forward
      // Make sure there was a valid hex digit to serve as the ending pair
      if (currentColonRun != 2 && totalPieces <= 0) {
        throw new IllegalArgumentException(
            "IPV6 address with zero elision must have at least one non-zero piece");
      }
    } else {
      if (totalPieces == 8) {
        // good
      } else if (currentColonRun == 1) {
        throw new IllegalArgumentException("IPV6 must not end with a single colon");
      } else if (octets != 4) {
        throw new IllegalArgumentException(
            "IPV6 address with IPV4 ending must specify exactly 4 IPV4 octets, found "
                + octets
                + " octets");
      } else {
        throw new IllegalArgumentException(
            "IPV6 without zero elision must have have exactly 8 pieces, found "
                + totalPieces
                + " pieces");
      }
    }
  }

  /**
   * Reads the chars from position to limit. A run of 0 or 4 digits fails before parsing.
   */
  static void throwIfInvalidIPV4Octet(CharBuffer charBuffer) throws IllegalArgumentException {
    int len = charBuffer.limit() - charBuffer.position();
    if (len >= 4 || len <= 0) {
      throw new IllegalArgumentException("IPV4 octet must contain between 1 and 3 digits");
    }
    String decimalString = charBuffer.toString();
    try {
      // "256" fails the range check. "1a" fails the decimal parse and is rethrown as
      // IllegalArgumentException.
      int i = Integer.parseInt(decimalString, 10);
      if (i < 0 || i > 255) {
        throw new IllegalArgumentException("IPV4 octet value must be between 0 and 255, got " + i);
      }
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Unable to parse decimal octet " + charBuffer, ex);
    }
  }
}
