package com.facebook.secure.uriparser;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValidatingUri {

  public static final int DEFAULT_PORT = -1;

  @Nullable final String mScheme;
  @Nullable final ValidatingUriAuthority mAuthority;
  @Nullable final EncodedString mPath;
  @Nullable final EncodedString mQuery;
  @Nullable final EncodedString mFragment;

  final boolean mIsHierarchical;

  /**
   * Not final because only the ParsingResult constructor assigns it. URIs built by the other
   * constructors keep it null, so buildUpon() on a non-hierarchical one of those adds no opaque
   * part.
   */
  @Nullable EncodedString mSchemeSpecificPart = null;

  /**
   * Mutable holder that parsing fills in step by step. toValidatingUri() snapshots it at any
   * point, which is how exceptions carry a partially parsed URI. Defaults are an empty path and
   * hierarchical true.
   */
  static class ParsingResult {
    @Nullable String mScheme;
    @Nullable ValidatingUriAuthority mAuthority;
    EncodedString mPath = new EncodedString("", false);
    @Nullable EncodedString mQuery;
    @Nullable EncodedString mFragment;
    Boolean mIsHierarchical = true;
    @Nullable EncodedString mSchemeSpecificPart;

    ValidatingUri toValidatingUri() {
      return new ValidatingUri(this);
    }
  }

  // Constructor used in conjunction with ParsingResult
  private ValidatingUri(ParsingResult pr) {
    this.mScheme = pr.mScheme;
    this.mAuthority = pr.mAuthority;
    this.mPath = pr.mPath;
    this.mQuery = pr.mQuery;
    this.mFragment = pr.mFragment;
    this.mIsHierarchical = pr.mIsHierarchical;
    this.mSchemeSpecificPart = pr.mSchemeSpecificPart;
  }

  ValidatingUri(
      @Nullable String scheme,
      @Nullable ValidatingUriAuthority authority,
      @Nullable EncodedString path,
      @Nullable EncodedString query,
      @Nullable EncodedString fragment,
      boolean isHierarchical) {
    this.mScheme = scheme;
    this.mAuthority = authority;
    this.mPath = path;
    this.mQuery = query;
    this.mFragment = fragment;
    this.mIsHierarchical = isHierarchical;
  }

  ValidatingUri(
      @Nullable String scheme,
      @Nullable ValidatingUriAuthority authority,
      @Nullable EncodedString path,
      @Nullable EncodedString query,
      @Nullable EncodedString fragment) {
    // Always marks the URI as hierarchical.
    this(scheme, authority, path, query, fragment, true);
  }

  ValidatingUri(
      @Nullable String scheme,
      @Nullable ValidatingUriAuthority authority,
      @Nullable String path,
      @Nullable String query,
      @Nullable String fragment) {
    // Null strings stay null; non-null ones get their percent flag from EncodedString(String).
    this(
        scheme,
        authority,
        path == null ? null : new EncodedString(path),
        query == null ? null : new EncodedString(query),
        fragment == null ? null : new EncodedString(fragment),
        true);
  }

  public @Nullable String getScheme() {
    return mScheme;
  }

  @Nullable
  ValidatingUriAuthority getAuthorityObj() {
    return mAuthority;
  }

  /**
   * Get the authority, as a String. To get the authority object, use getAuthorityObj() or the
   * factory function in ValidatingUriAuthority.
   *
   * @return The authority as a String
   */
  @Nullable
  String getEncodedAuthority() {
    return getEncodedAuthority(0);
  }

  @Nullable
  String getEncodedAuthority(int flags) {
    return mAuthority == null ? null : mAuthority.toString(flags);
  }

  @Nullable
  String getAuthority() {
    return getAuthority(0);
  }

  @Nullable
  String getAuthority(int flags) {
    return mAuthority == null ? null : mAuthority.toString(flags, true);
  }

  public @Nullable String getEncodedPath() {
    if (mPath == null) {
      return null;
    }
    return mPath.getString();
  }

  /**
   * Decoded only when the stored path is flagged as percent-encoded; otherwise it is returned as
   * stored, so a '+' stays literal.
   */
  public @Nullable String getPath() {
    if (mPath == null || mPath.getString() == null) {
      return null;
    }
    String path = mPath.getString();
    if (mPath.isPercentEncoded()) {
      path = decode(path);
    }
    return path;
  }

  public @Nullable String getEncodedQuery() {
    if (mQuery == null) {
      return null;
    }
    return mQuery.getString();
  }

  public @Nullable String getQuery() {
    if (mQuery == null || mQuery.getString() == null) {
      return null;
    }
    String query = mQuery.getString();
    if (mQuery.isPercentEncoded()) {
      query = decode(query);
    }
    return query;
  }

  public @Nullable String getEncodedFragment() {
    if (mFragment == null) {
      return null;
    }
    return mFragment.getString();
  }

  public @Nullable String getFragment() {
    if (mFragment == null || mFragment.getString() == null) {
      return null;
    }
    String fragment = mFragment.getString();
    if (mFragment.isPercentEncoded()) {
      fragment = decode(fragment);
    }
    return fragment;
  }

  /**
   * Creates a new ValidatingUri from a string.
   *
   * @param uriString A string that is expected to be a Uri.
   * @return The ParsedUri from the string with as much parsing as possible to extract the
   *     components.
   * @throws ValidatingUriException If the string could not be fully parsed, and the result is
   *     only partially populated
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  public static ValidatingUri parse(String uriString) throws ValidatingUriException {

    ParsingResult parsingResult = new ParsingResult();
    if (TextUtils.isEmpty(uriString)) {
      // TextUtils.isEmpty also covers null, so null and "" both throw with an all-default result.
      throw new ValidatingUriException("Empty uriString", parsingResult.toValidatingUri());
    }

    // One iterator serves every validator in this call; each validator points it at its own text
    // with setText before use.
    BreakIterator bi = BreakIterator.getCharacterInstance();
    int schemeEnd = uriString.indexOf(':');
    int uriLength = uriString.length();

    int pathEnd =
        uriString.indexOf('/', /* startIndex */ 0);
    int queryEnd =
        uriString.indexOf('?', /* startIndex */ 0);
    int fragmentEnd =
        uriString.indexOf('#', /* startIndex */ 0);
    // Earliest of '/', '?' and '#', or the length if none is present. It only bounds where a
    // scheme ':' may appear.
    pathEnd = findSubstringTerminator(new int[] {pathEnd, queryEnd, fragmentEnd}, uriLength);

    // A ':' counts as the scheme separator only if it comes before the first '/', '?' or '#'. In
    // "a/b:c" the ':' is at 3 and pathEnd is 1, so the whole string is parsed as a schemeless
    // reference.
    if (schemeEnd >= 0 && schemeEnd <= pathEnd) {
      String scheme = uriString.substring(0, schemeEnd);
      parsingResult.mScheme = scheme;
      // Runs before the scheme is validated, so a ValidatingUriException for a bad scheme still
      // carries both the scheme and the hierarchical flag.
      checkHierarchical(parsingResult, uriString, schemeEnd, uriLength);
      try {
        throwOnInvalidScheme(bi, scheme);
      } catch (IllegalArgumentException e) {
        throw new ValidatingUriException(
            "Uri contained an invalid scheme", e, parsingResult.toValidatingUri());
      }
      parseAuthorityPathQueryFragment(
          parsingResult, bi, uriString, schemeEnd + 1, uriLength, scheme);
      return parsingResult.toValidatingUri();
    } else {
      parseAuthorityPathQueryFragment(parsingResult, bi, uriString, 0, uriLength, null);
      return parsingResult.toValidatingUri();
    }
  }

  static int findSubstringTerminator(int index, int defaultPosition) {
    return index < 0 ? defaultPosition : index;
  }

  /**
   * A helper for finding the end of a substring, given the indices of the characters that may
   * terminate it.
   *
   * @param indices Candidate terminator indices; negative values mean "not found".
   * @param defaultPosition The value returned if no index is non-negative.
   * @return The smallest non-negative index, or <code>defaultPosition</code> if there is none.
   */
  static int findSubstringTerminator(int[] indices, int defaultPosition) {
    // Example: {5, -1, 3} with default 10 gives 3, and {-1, -1, -1} gives 10.
    int result = Integer.MAX_VALUE;
    for (int i : indices) {
      if (i >= 0) {
        result = Math.min(result, i);
      }
    }
    return result == Integer.MAX_VALUE ? defaultPosition : result;
  }

  /**
   * Parse the authority, path, query, and fragment of a {@link ValidatingUri},
   *
   * @param parsingResult the ParsingResult instance we're building as we parse the URI
   * @param characterIterator BreakIterator for validation
   * @param uriString Uri string
   * @param startIndex Start index - one after the scheme separator ':', or 0 if no scheme exists.
   * @param endIndex Always the length of the uriString passed in.
   * @param scheme Uri scheme, or null if none exists.
   * @throws ValidatingUriException If the parsing fails mid-parse, a ValidatingUriException will
   *     be thrown immediately. Any exception that is thrown will contain a ValidatingUri
   *     constructed from everything that was parsed up to that point.
   */
  static void parseAuthorityPathQueryFragment(
      ParsingResult parsingResult,
      BreakIterator characterIterator,
      String uriString,
      int startIndex,
      int endIndex,
      @Nullable String scheme)
      throws ValidatingUriException {
    int index = startIndex;

    // The starting location of the authority, or -1 if not found
    int authorityLocation = uriString.indexOf("//", index);

    // The authority, as a string
    @Nullable String authorityStr;

    // Path validation is always done as if no authority were present
    boolean hasAuthority = false;

    // The scheme-specific part first covers everything after ':' and is narrowed to stop before
    // '#' further down. An empty remainder, as in "mailto:", leaves it null.
    @Nullable
    EncodedString schemeSpecificPart = new EncodedString(uriString.substring(index));
    if (!TextUtils.isEmpty(schemeSpecificPart.getString())) {
      parsingResult.mSchemeSpecificPart = schemeSpecificPart;
    }
    // There must be no text between the scheme and the authority, otherwise something is wrong.
    // Authority found.
    if (authorityLocation == index) {
      int authorityStart = authorityLocation + 2;

      int authEndPathIdx =
          uriString.indexOf('/', /* startIndex */ authorityStart);
      int authEndQueryIdx =
          uriString.indexOf('?', /* startIndex */ authorityStart);
      int authEndFragIdx =
          uriString.indexOf('#', /* startIndex */ authorityStart);
      int authorityEnd =
          findSubstringTerminator(
              new int[] {authEndPathIdx, authEndQueryIdx, authEndFragIdx}, endIndex);
      // index moves to the first '/', '?' or '#' after the authority, or to the end if there is
      // none; the path starts there.
      index = authorityEnd;

      // Only construct an authority if there's actually a string there.
      if (authorityStart < endIndex && authorityEnd - authorityStart > 0) {
        // A non-empty authority is present, so we should do validation on it.
        try {
          authorityStr = uriString.substring(authorityStart, authorityEnd);
          parsingResult.mAuthority =
              ValidatingUriAuthority.parse(characterIterator, authorityStr);
        } catch (ValidatingUriAuthorityException e) {
          // Keeps the partially parsed authority, so the thrown result shows how far authority
          // parsing got.
          parsingResult.mAuthority = e.getAuthority();
          throw new ValidatingUriException(
              "Unable to parse authority", parsingResult.toValidatingUri());
        }
      }
    }

    if (index >= endIndex) {
      return;
    }

    // Finds the end of the path.
    int pathEndQueryIdx =
        uriString.indexOf('?', /* startIndex */ index);
    int pathEndFragIdx =
        uriString.indexOf('#', /* startIndex */ index);
    int pathEnd =
        findSubstringTerminator(new int[] {pathEndQueryIdx, pathEndFragIdx}, endIndex);
    String path = uriString.substring(index, pathEnd);
    Boolean isPathPercentEncoded;
    try {
      isPathPercentEncoded = throwOnInvalidPath(characterIterator, path, hasAuthority);
    } catch (IllegalArgumentException e) {
      throw new ValidatingUriException(
          "Uri contained an invalid path", e, parsingResult.toValidatingUri());
    }

    parsingResult.mPath = new EncodedString(path, isPathPercentEncoded);
    index = pathEnd;

    if (index >= endIndex) {
      return;
    }

    // index is below endIndex and sits on the '?' or '#' that ended the path.
    int codePoint = uriString.codePointAt(index);
    String fragment = null;
    Boolean isQueryPercentEncoded = false;
    Boolean isFragmentPercentEncoded = false;

    // Find the query
    if (codePoint == '?') {
      int queryEnd =
          findSubstringTerminator(uriString.indexOf('#', /* startIndex */ index), endIndex);
      // The query keeps its leading '?' for validation, which requires it, and is stored without
      // it. A bare "?" therefore gives an empty query rather than null.
      String query = uriString.substring(index, queryEnd);
      try {
        isQueryPercentEncoded = throwOnInvalidQuery(characterIterator, query);
      } catch (IllegalArgumentException e) {
        throw new ValidatingUriException(
            "Uri contained invalid query string", e, parsingResult.toValidatingUri());
      }

      // query starts with '?', so substring(1) is in range and is the query body.
      if (query.substring(1) != null) {
        parsingResult.mQuery = new EncodedString(query.substring(1), isQueryPercentEncoded);
      }
      index = queryEnd;
      if (index >= endIndex) {
        return;
      }
      codePoint = uriString.codePointAt(index);
    }

    // Find the fragment - first check if scheme specific part changes.
    if (codePoint == '#') {
      // The fragment runs from '#' to the end of the string. It keeps the '#' for validation and
      // is stored without it.
      fragment = uriString.substring(index);
      // Narrowed so the scheme-specific part stops before the fragment: for "m:a?b#c" it becomes
      // "a?b". An empty narrowed value is not stored, so for "m:#f" the earlier "#f" is kept.
      schemeSpecificPart = new EncodedString(uriString.substring(startIndex, index));
      if (!TextUtils.isEmpty(schemeSpecificPart.getString())) {
        parsingResult.mSchemeSpecificPart = schemeSpecificPart;
      }
    }
    try {
      isFragmentPercentEncoded = throwOnInvalidFragment(characterIterator, fragment);
    } catch (IllegalArgumentException e) {
      throw new ValidatingUriException(
          "Uri contained invalid fragment", e, parsingResult.toValidatingUri());
    }
    if (fragment != null && fragment.substring(1) != null) {
      parsingResult.mFragment =
          new EncodedString(fragment.substring(1), isFragmentPercentEncoded);
    }
  }

  @Override
  public String toString() {
    return toString(0);
  }

  public String toString(int flags) {
    // Query and fragment are redacted unless their flag bits are set
    final boolean fullQuery = (flags & 4) != 0;
    final boolean fullFragment = (flags & 8) != 0;

    StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(mScheme)) {
      sb.append(mScheme).append(":");
    }
    if (mAuthority != null) {
      sb.append("//").append(mAuthority.toString(flags));
    }
    if (mPath != null && !TextUtils.isEmpty(mPath.getString())) {
      sb.append(mPath.getString());
    }
    if (mQuery != null && !TextUtils.isEmpty(mQuery.getString())) {
      sb.append('?');
      sb.append(fullQuery ? mQuery.getString() : "<REDACTED>");
    }
    if (mFragment != null && !TextUtils.isEmpty(mFragment.getString())) {
      sb.append('#');
      sb.append(fullFragment ? mFragment.getString() : "<REDACTED>");
    }
    return sb.toString();
  }

  /**
   * Constructs a {@link android.net.Uri.Builder} from the {@link ValidatingUri} instance, by
   * setting the scheme, authority, path, query, and fragment.
   *
   * <p>Example: <code>
   *
   * Uri newUri = validatingUri.buildUpon()
   *  .appendEncodedPath("additional/path/segment")
   *  .build();
   * </code>
   *
   * @return a new {@link android.net.Uri.Builder} instance
   */
  public Uri.Builder buildUpon() {
    Uri.Builder builder = new Uri.Builder();
    if (mScheme != null) {
      builder.scheme(mScheme);
    }
    // An opaque URI is built from the scheme-specific part alone, so the authority, path and query
    // are not set. The fragment is set in both branches.
    if (!mIsHierarchical) {
      if (mSchemeSpecificPart != null && mSchemeSpecificPart.getString() != null) {
        builder.encodedOpaquePart(mSchemeSpecificPart.getString());
      }
    } else {
      if (mAuthority != null) {
        // Passes 13 (bits 1, 4 and 8) instead of the 0 used by toString(), so the authority handed
        // to the builder is rendered with those bits set.
        builder.encodedAuthority(mAuthority.toString(13));
      }
      if (mPath != null && mPath.getString() != null) {
        builder.encodedPath(mPath.getString());
      }
      if (mQuery != null && mQuery.getString() != null) {
        builder.encodedQuery(mQuery.getString());
      }
    }

    if (mFragment != null && mFragment.getString() != null) {
      builder.encodedFragment(mFragment.getString());
    }
    return builder;
  }

  Uri toAndroidUri() {
    return buildUpon().build();
  }

  /**
   * Whether this is a relative URI. This is the absence of a scheme. Authorities, paths, queries,
   * and fragments all can apply to both hierarchical and relative URIs.
   *
   * @return true if this is a relative URI
   */
  public boolean isRelative() {
    return mScheme == null;
  }

  /**
   * Whether this URI is a hierarchical URI. A URI is considered hierarchical if it is absolute or
   * if it's scheme-specific part starts with a '/'.
   *
   * @return true if this is a hierarchical URI
   */
  public boolean isHierarchical() {
    return mIsHierarchical;
  }

  /**
   * Gets the scheme-specific part of this URI, i.e. everything between the scheme separator ':' and
   * the fragment separator '#'. If this is a relative URI, this method returns the entire URI.
   *
   * <p>Example: The scheme-specific part for "mailto:bob@example.com" is "bob@example.com". The
   * scheme-specific part for "http://example.com:80/index.html" is "//example.com:80/index.html".
   * The scheme-specific part for "market://play.google.com" is "//play.google.com". The
   * scheme-specific part for "/index.html" (a relative URI) is "/index.html".
   *
   * @return the URI's scheme-specific part
   */
  public @Nullable String getEncodedSchemeSpecificPart() {
    if (mSchemeSpecificPart == null) {
      return null;
    } else {
      return mSchemeSpecificPart.getString();
    }
  }

  /**
   * As getEncodedSchemeSpecificPart, except any percent-encoded bytes will be decoded using UTF-8
   * to characters. This is not exactly what is returned as the decoded version might contain
   * previously percent-encoded characters.
   */
  public @Nullable String getSchemeSpecificPart() {
    if (mSchemeSpecificPart == null || mSchemeSpecificPart.getString() == null) {
      return null;
    }
    String ssp = mSchemeSpecificPart.getString();
    // Same rule as getPath(): decoded only when flagged, so an unflagged part keeps '+' as is.
    if (mSchemeSpecificPart.isPercentEncoded()) {
      ssp = decode(ssp);
    }
    return ssp;
  }

  /**
   * Returns the port number for the Uri, or {@code -1} if not set. Since {@link ValidatingUri} is
   * agnostic to the scheme, there are no default values.
   *
   * @return the specified port, or -1 if no port is defined
   */
  public int getPort() {
    if (mAuthority == null) {
      return -1;
    }

    String portStr = mAuthority.getPort();

    if (portStr == null) {
      return DEFAULT_PORT;
    }

    // Integer.parseInt throws NumberFormatException for a non-numeric port string or one beyond
    // int range. A missing port gives DEFAULT_PORT, the same -1 returned for a missing authority.
    return Integer.parseInt(portStr);
  }

  /**
   * Returns the host portion of the Uri that is able to be decoded. If no host is defined, null is
   * returned.
   *
   * @return the host specified in the Uri, or null if no host is defined.
   */
  public @Nullable String getHost() {
    return mAuthority == null ? null : mAuthority.getHost();
  }

  /**
   * Gets the decoded user information from this URI's authority, or null if no user information is
   * specified in the URI authority.
   *
   * @return the user information in the authority of this URI.
   */
  public @Nullable String getUserInfo() {
    return mAuthority == null ? null : mAuthority.getUserInfo();
  }

  /**
   * Gets the user information from this URI's authority, or null if no user information is
   * specified in the URI authority. Any percent-encoded octets are not decoded.
   *
   * @return the user information in the authority in this URI in encoded form. Null if the user
   *     information is not set.
   */
  public @Nullable String getEncodedUserInfo() {
    return mAuthority == null ? null : mAuthority.getEncodedUserInfo();
  }

  /**
   * Gets the decoded path components, looking for a '/' as the separator.
   *
   * @return A list of decoded path segments
   */
  public List<String> getPathSegments() {
    if (mPath == null || mPath.getString() == null) {
      return Collections.emptyList();
    }

    String path = mPath.getString();
    final List<String> pathSegments = new ArrayList<>();

    // Empty segments between consecutive separators are skipped.
    int pathStart = 0;
    int separatorIndex;
    while ((separatorIndex =
            path.indexOf('/', /* fromIndex */ pathStart))
        > -1) {
      if (pathStart < separatorIndex) {
        String segment = path.substring(pathStart, separatorIndex);
        // Unlike getPath(), every segment is decoded even when the path holds no '%'. URLDecoder
        // turns '+' into a space, so "/a+b/" yields ["a b"].
        pathSegments.add(decode(segment));
      }
      pathStart = separatorIndex + 1;
    }
    // Picks up a last segment that has no trailing '/'. Both "/a//b/" and "/a/b" yield ["a", "b"].
    if (pathStart < path.length()) {
      String segment = path.substring(pathStart);
      pathSegments.add(decode(segment));
    }
    return Collections.unmodifiableList(pathSegments);
  }

  /**
   * Gets the last segment in the path per Uri definition.
   *
   * @return A decoded path segment string, or null is path is empty.
   */
  public @Nullable String getLastPathSegment() {
    List<String> segments = getPathSegments();
    int size = segments.size();
    // "/a/b/" gives "b"; "/" and "" give null.
    return size == 0 ? null : segments.get(size - 1);
  }

  // Validation utils

  @SuppressLint("BadMethodUse-java.lang.String.length")
  static void throwOnInvalidScheme(BreakIterator bi, String scheme) {
    if (TextUtils.isEmpty(scheme)) {
      throw new IllegalArgumentException("Scheme cannot be empty");
    }
    bi.setText(scheme);
    int schemeLength = scheme.length();

    // bi.current() is 0 right after setText, so this checks the first character, which must be an
    // ASCII letter.
    int codePointIndex = bi.current();
    int codePoint = scheme.codePointAt(codePointIndex);
    if (!RFC3986Utils.isASCIILetter(codePoint)) {
      throw new IllegalArgumentException(
          "Scheme contains illegal character "
              + new String(new int[] {codePoint}, /* offset */ 0, /* count */ 1)
              + " at string index "
              + codePointIndex);
    }
    codePointIndex = bi.next();
    // Steps over BreakIterator character boundaries; the code point that starts each boundary is
    // the one checked.
    while (codePointIndex != BreakIterator.DONE && codePointIndex < schemeLength) {
      codePoint = scheme.codePointAt(codePointIndex);
      if (!RFC3986Utils.isASCIILetterOrDigit(codePoint)) {
        // After the first letter, ASCII letters, digits, '+', '-' and '.' are accepted.
        switch (codePoint) {
          case '+': // Fall through
          case '-': // Fall through
          case '.':
            break;
          default:
            {
              throw new IllegalArgumentException(
                  "Scheme contains illegal character "
                      + new String(new int[] {codePoint}, /* offset */ 0, /* count */ 1)
                      + " at code point offset "
                      + (codePointIndex - 1));
            }
        }
      }
      codePointIndex = bi.next();
    }
  }

  // Without an authority, a path may not begin with '//', or else it would parse as an authority.
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static Boolean throwOnInvalidPath(
      BreakIterator bi, @Nullable String path, boolean hasAuthority) {
    if (TextUtils.isEmpty(path)) {
      return false;
    }
    Boolean percentEncodingPresent = false;

    bi.setText(path);
    int pathLength = path.length();
    int codePointIndex = bi.current();
    int codePoint = path.codePointAt(codePointIndex);

    // A leading '/' is skipped here and checking resumes at the next boundary. When the path does
    // not begin with '/', the loop starts at index 0.
    if (!hasAuthority && codePoint == '/') {
      codePointIndex = bi.next();
      // A path of just "/" is valid and reports no percent encoding.
      if (codePointIndex >= pathLength || codePointIndex == BreakIterator.DONE) {
        return false;
      } else if (path.codePointAt(codePointIndex) == '/') {
        throw new IllegalArgumentException(
            "Path cannot start with two slashes '//' when Uri contains an authority");
      }
    }

    while (codePointIndex < pathLength && codePointIndex != BreakIterator.DONE) {
      codePoint = path.codePointAt(codePointIndex);
      if (!RFC3986Utils.isUnreserved(codePoint) && !RFC3986Utils.isSubDelimiter(codePoint)) {
        switch (codePoint) {
          case ':':
          case '/':
          case '@':
            {
              break;
            }
          case '%':
            {
              percentEncodingPresent = true;
              try {
                // Moves off the '%' before the hex-pair check, which receives the iterator in that
                // position. The loop's next() then continues from wherever that check leaves it.
                bi.next();
                RFC3986Utils.throwIfInvalidHexPair(bi, path);
                break;
              } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                    "Path contains invalid percent encoded character at string index "
                        + codePointIndex,
                    e);
              }
            }
          default:
            throw new IllegalArgumentException(
                "Path contains illegal character "
                    + new String(new int[] {codePoint}, /* offset */ 0, /* count */ 1)
                    + " at string index "
                    + codePointIndex);
        }
      }
      codePointIndex = bi.next();
    }

    return percentEncodingPresent;
  }

  @SuppressLint("BadMethodUse-java.lang.String.length")
  static Boolean throwOnInvalidQuery(BreakIterator bi, @Nullable String query) {
    if (TextUtils.isEmpty(query)) {
      return false;
    }
    Boolean percentEncodingPresent = false;

    bi.setText(query);
    int queryLength = query.length();
    int codePointIndex = bi.current();
    int codePoint = query.codePointAt(codePointIndex);
    // Callers pass the query with its '?' still attached.
    if (codePoint != '?') {
      throw new IllegalArgumentException("Query must start with ASCII question mark '?'");
    }
    codePointIndex = bi.next();
    while (codePointIndex < queryLength && codePointIndex != BreakIterator.DONE) {
      codePoint = query.codePointAt(codePointIndex);
      if (!RFC3986Utils.isUnreserved(codePoint) && !RFC3986Utils.isSubDelimiter(codePoint)) {
        switch (codePoint) {
          case ':':
          case '@':
          // Inside a query, '?' and '/' are allowed as well as ':' and '@'.
          case '?':
          case '/':
            {
              break;
            }
          case '%':
            {
              percentEncodingPresent = true;
              try {
                bi.next();
                RFC3986Utils.throwIfInvalidHexPair(bi, query);
                break;
              } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                    "Query contains invalid percent encoded character at string index "
                        + codePointIndex,
                    e);
              }
            }
          default:
            throw new IllegalArgumentException(
                "Query contains illegal character "
                    + new String(new int[] {codePoint}, /* offset */ 0, /* count */ 1)
                    + " at string index "
                    + codePointIndex);
        }
      }
      codePointIndex = bi.next();
    }
    return percentEncodingPresent;
  }

  @SuppressLint("BadMethodUse-java.lang.String.length")
  static Boolean throwOnInvalidFragment(BreakIterator bi, @Nullable String fragment) {
    if (TextUtils.isEmpty(fragment)) {
      return false;
    }
    Boolean percentEncodingPresent = false;

    bi.setText(fragment);
    int fragmentLength = fragment.length();
    int codePointIndex = bi.current();
    int codePoint = fragment.codePointAt(codePointIndex);
    // Callers pass the fragment with its '#' still attached.
    if (codePoint != '#') {
      throw new IllegalArgumentException("Fragment must start with ASCII number sign '#'");
    }
    codePointIndex = bi.next();
    while (codePointIndex < fragmentLength && codePointIndex != BreakIterator.DONE) {
      codePoint = fragment.codePointAt(codePointIndex);
      if (!RFC3986Utils.isUnreserved(codePoint) && !RFC3986Utils.isSubDelimiter(codePoint)) {
        switch (codePoint) {
          case ':':
          case '@':
          case '?':
          case '/':
            {
              break;
            }
          case '%':
            {
              percentEncodingPresent = true;
              try {
                bi.next();
                RFC3986Utils.throwIfInvalidHexPair(bi, fragment);
                break;
              } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                    "Fragment contains invalid percent encoded character at string index "
                        + codePointIndex,
                    e);
              }
            }
          default:
            throw new IllegalArgumentException(
                "Fragment contains illegal character "
                    + new String(new int[] {codePoint}, /* offset */ 0, /* count */ 1)
                    + " at string index "
                    + codePointIndex);
        }
      }
      codePointIndex = bi.next();
    }
    return percentEncodingPresent;
  }

  /**
   * Determines if a Uri is hierarchical, i.e. whether the character after the scheme separator is
   * a '/'. If there is nothing after the scheme, the Uri is not hierarchical, e.g.: "mailto:" has
   * no authority or path.
   */
  static void checkHierarchical(
      ParsingResult parsingResult, String uriString, int schemeEnd, int uriLength) {
    // parse() sets mScheme just before calling this. A schemeless URI stays hierarchical through
    // the ParsingResult default.
    if (parsingResult.mScheme == null) {
      return;
    }
    boolean isHierarchical = false;
    // Nothing after ':' means not hierarchical, as in "mailto:". Otherwise only a '/' right after
    // ':' makes it hierarchical: "file:/x" is, "mailto:a" is not.
    if (uriLength == schemeEnd + 1) {
      parsingResult.mIsHierarchical = false;
      return;
    }
    isHierarchical = uriString.codePointAt(schemeEnd + 1) == '/';
    parsingResult.mIsHierarchical = isHierarchical;
  }

  /** Decodes an {@code application/x-www-form-urlencoded} string using UTF-8 encoding. */
  static @Nullable String decode(String string) {
    try {
      // URLDecoder also maps '+' to a space and throws IllegalArgumentException on a '%' that is
      // not followed by two hex digits. Null is returned only if UTF-8 is reported as unsupported,
      // which every Java platform must support.
      return URLDecoder.decode(string, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  static class EncodedString {
    final @Nullable String mString;
    final boolean mHasPercentEncoded;

    EncodedString(@Nullable String str, Boolean hasPercentEncoded) {
      this.mString = str;
      this.mHasPercentEncoded = hasPercentEncoded;
    }

    EncodedString(String str) {
      // Sets the flag from any '%' in str: "a%20b" is marked encoded, "a b" is not. str must be
      // non-null.
      this(str, str.indexOf('%') != -1);
    }

    @Nullable
    String getString() {
      return mString;
    }

    Boolean isPercentEncoded() {
      return mHasPercentEncoded;
    }
  }
}
