/*
 * Returns BuildConfig's version name and application id as app version and name.
 */
package com.brisaria.sdk.internal.utils

import com.brisaria.sdk.BuildConfig

object MAPUtilsInternal {

    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    fun getAppName(): String = BuildConfig.APPLICATION_ID
}
