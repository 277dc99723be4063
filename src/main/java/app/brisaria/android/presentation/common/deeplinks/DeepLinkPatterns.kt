package app.brisaria.android.presentation.common.deeplinks

import kotlin.text.Charsets

/**
 * Character encoding for brisaria deeplink URLs
 */
 val URL_CHARACTER_ENCODING = Charsets.UTF_8.name()

/**
 * URI patterns of brisaria app deeplinks for updating and verifying the email
 */
internal val EMAIL_UPDATE_VERIFY_DEEP_LINK_URI_PATTERNS =
  listOf(
    "https://www.brisaria.com/app/{${DeepLinkParams.ACTION}}?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "https://brisaria.com/app/{${DeepLinkParams.ACTION}}?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "http://www.brisaria.com/app/{${DeepLinkParams.ACTION}}?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "http://brisaria.com/app/{${DeepLinkParams.ACTION}}?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}"
  )
