package app.brisaria.android.presentation.common.deeplinks

/**
 * Parameter names used in deepLinks
 */
internal object DeepLinkParams {
  /**
   * Each name is also a {placeholder} inside the deeplink URI patterns.
   */
  val ACTION = "action"
  val NONCE = "nonce"
  val EMAIL = "email"
}
