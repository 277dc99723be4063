/*
 * Builds the OkHttp clients and the Retrofit GraphQLAPI used against the server domain constant,
 * with the TLS socket factory and trust manager for every client taken from
 * FbPinningSSLContextFactory. graphQlAPI is built once, with a pinning client, Gson JSON
 * conversion and SafeResultCallAdapterFactory for call results. Both client builders set 60-second
 * connect, read and write timeouts and no cache, and differ only in their interceptor.
 */
package com.brisaria.sdk.util

import android.os.Build
import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.common.network.retrofit.adapter.SafeResultCallAdapterFactory
import com.facebook.netlite.certificatepinning.FbPinningSSLContextFactory
import com.brisaria.sdk.internal.upload.transfer.impl.service.GraphQLAPI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MAPGraphQLClient {
    private const val GRAPHQLENDPOINT = BrisariaServer.DOMAIN

    /**
     * Built when the object is first initialized, so one pinning client serves every GraphQL call
     * made through this API.
     */
    internal val graphQlAPI = Retrofit.Builder()
        .client(getCertificatePinningOkHttpClient())
        .baseUrl(GRAPHQLENDPOINT)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(SafeResultCallAdapterFactory())
        .build().create(GraphQLAPI::class.java)

    fun getCertificatePinningOkHttpClient(): OkHttpClient {
        // Build.TIME is passed to the factory; each call creates a new factory and a new client
        // with its own connection pool.
        val sslSocketFactory = FbPinningSSLContextFactory(
            Build.TIME,
            true,
        )

        // Level NONE keeps the interceptor attached but logs nothing.
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        return OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory.create().socketFactory, sslSocketFactory.trustManager)
            .connectTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(httpLoggingInterceptor)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .cache(null)
            .build()
    }

    /**
     * The given interceptor is added at network level, so it runs for each request actually sent,
     * redirects and retries included.
     */
    fun getCertificatePinningOkHttpClientWithUserAgent(userAgentInterceptor: UserAgentInterceptor): OkHttpClient {
        val sslSocketFactory = FbPinningSSLContextFactory(
            Build.TIME,
            true,
        )

        return OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory.create().socketFactory, sslSocketFactory.trustManager)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addNetworkInterceptor(userAgentInterceptor)
            .cache(null)
            .build()
    }
}
