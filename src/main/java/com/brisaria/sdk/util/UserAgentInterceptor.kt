package com.brisaria.sdk.util

import android.os.Build
import com.brisaria.sdk.internal.utils.MAPUtilsInternal
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app, its version and the device in the User-Agent header of every request.
 */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header(
                "User-Agent",
                "${MAPUtilsInternal.getAppName()}/${MAPUtilsInternal.getAppVersion()} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            )
            .build()
    )
}
