/*
 * Holds string constants naming the categories in which a soft error may be created, and returns
 * their values as a set through reflection. getFieldList scans the fields declared on this class,
 * keeps those that are public, static and final, and reads each one's value. Any new public static
 * final String constant is therefore included in the returned set with no other change.
 */
package com.facebook.common.errorreporting;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/** A list of where SoftError is allowed to be created */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SoftErrorAllowedCategory {

  // QPL
  public static final String QPL = "qpl";
  public static final String QPL_CONFIG = "QPLConfig";
  public static final String QPL_PROVIDER_REENTRY = "qpl_provider_reentry";
  public static final String QPL_PROVIDER_MEMORY_STATS = "qpl.provider.memory_stats";
  /**
   * Built from QPL at compile time, so the value is "IMPACT_LEGACY_FAIL_HARDER::qpl" and it still
   * counts as a constant picked up by getFieldList.
   */
  public static final String QPL_LEGACY_FAIL_HARDER = "IMPACT_LEGACY_FAIL_HARDER::" + QPL;

  // Quick Experiment
  public static final String QUICK_EXPERIMENT = "QuickExperiment";
  public static final String EARLY_EXPERIMENT_NOT_REGISTERED = "early_experiment_not_registered";

  // GraphQL
  public static final String GRAPHQL_EMPTY_TOKEN = "GraphQLEmptyTokenException";
  public static final String GRAPHQL_NULL_VIEWER_CONTEXT = "GraphQLNullViewerContextException";
  public static final String GRAPHQL_SERVICEJNI_NULL_TOKEN = "GraphQLServiceJNINullTokenException";

  // Native Templates
  public static final String NATIVE_TEMPLATES_ROOT_ACTION = "NativeTemplatesRootAction";

  // Tigon
  public static final String TIGON_NULL_TOKEN = "NativeFBTigonNullTokenException";
  public static final String TIGON_AUTHED_INVALID_TOKEN =
      "NativeFBAuthedWithClientTokenTigonServiceHolder";
  public static final String TIGON_INVALID_TOKEN = "NativeFBAuthedTigonServiceHolder";
  public static final String TIGON_USER_ID_MISMATCH = "NativeFBTigonUserIdMismatchException";
  public static final String TIGON_NULL_VC = "NativeFBTigonNullViewerContext";
  public static final String TIGON_NULL_TOKEN_IN_SESSION =
      "NativeFBTigonNullTokenInSessionException";
  public static final String TIGON_NULL_VC_IN_SESSION = "NativeFBTigonNullVCInSessionException";

  public static final String UNIFIED_PLAYER_LAUNCHER = "UnifiedPlayerLauncher";
  public static final String UNIFIED_PLAYER_LAUNCHER_FROM_URI = "UnifiedPlayerLauncherFromUri";

  // User Data Injection
  public static final String USER_DATA_INJECTION_ON_NON_UI_THREAD = "UsageOnNonUIThread";

  //  User Session
  public static final String USER_SESSION_NOT_SET_IN_SURFACE_SPEC =
      "UserSessionNotSetInSurfaceSpec";

  // Barcelona App Main Process
  public static final String BARCELONA_APP_MAIN_PROCESS = "BarcelonaApplicationForMainProcess";

  // Bitmap Utils
  public static final String BITMAP_UTIL = "BitmapUtil";
  public static final String SESSION_UTIL = "SESSION_UTIL";

  // Test Only
  public static final String ALLOWLIST_TEST = "SoftErrorAllowedCategoryTest";

  /** Returns the values of all public static final fields declared in this class. */
  public static Set<String> getFieldList() throws IllegalAccessException {
    // Field.get ignores its object argument when the field is static, so this instance only fills
    // that parameter.
    SoftErrorAllowedCategory errCat = new SoftErrorAllowedCategory();
    // A HashSet collapses constants that share a value into one entry and gives no iteration
    // order.
    Set<String> allowedCatSet = new HashSet<>();
    Class<?> errCatClass = SoftErrorAllowedCategory.class;

    // This will only collect public && static && final variables.
    for (Field f : errCatClass.getDeclaredFields()) {
      // All three modifiers must be present, so a field that is private, non-static or non-final
      // is left out of the set.
      if ((Modifier.isPublic(f.getModifiers()))
          && (Modifier.isStatic(f.getModifiers()))
          && (Modifier.isFinal(f.getModifiers()))) {
        // The cast needs every public static final field here to hold a String, otherwise it
        // throws ClassCastException.
        allowedCatSet.add((String) f.get(errCat));
      }
    }
    return allowedCatSet;
  }
}
