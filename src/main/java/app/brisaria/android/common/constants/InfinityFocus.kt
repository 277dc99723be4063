package app.brisaria.android.common.constants

/**
 * Brands (lower case) on which infinity focus is turned on by default on supported devices.
 */
object InfinityFocus {
    /**
     * Entries must stay lower case, because the brand is matched in lower case.
     */
    val defaultOnSupportedDevicesBrandsLowerCase = setOf("google", "samsung")
}
