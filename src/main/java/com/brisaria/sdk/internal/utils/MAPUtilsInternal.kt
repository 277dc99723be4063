package com.brisaria.sdk.internal.utils

import com.brisaria.sdk.BuildConfig

object MAPUtilsInternal {

    /**
     * Both values are fixed at build time from this package's BuildConfig.
     */
    val appVersion: String = BuildConfig.VERSION_NAME

    val appName: String = BuildConfig.APPLICATION_ID
}
