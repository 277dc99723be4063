/*
 * Builds the shared Retrofit UploadAPI for upload calls. It uses an OkHttp client with certificate
 * pinning, 60-second connect, read and write timeouts and no HTTP cache. The client points at the
 * upload endpoint and uses Gson conversion and SafeResult call adaptation.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service

import android.os.Build
import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.common.network.retrofit.adapter.SafeResultCallAdapterFactory
import com.facebook.netlite.certificatepinning.FbPinningSSLContextFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The upload service client that allows initialisation with Brisaria-specific
 * network configuration
 */
internal object MAPUploadAPIClient {

    /**
     * Relative paths such as a session key resolve under this base. Retrofit requires the trailing
     * slash.
     */
    private const val UPLOAD_ENDPOINT = "${BrisariaServer.UPLOAD}/brisaria_public_uploads/"

    /**
     * Built once when the object initialises and shared by every caller.
     */
    val upload: UploadAPI = build()

    private fun build(): UploadAPI {
        // The build time serves as the minimum valid date for certificate pinning
        val pinningConfig = FbPinningSSLContextFactory(Build.TIME, true)

        // A null cache means no responses are stored on disk.
        val client = OkHttpClient.Builder()
            .sslSocketFactory(pinningConfig.create().socketFactory, pinningConfig.trustManager)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .cache(null)
            .build()

        return Retrofit.Builder()
            .client(client)
            .baseUrl(UPLOAD_ENDPOINT)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(SafeResultCallAdapterFactory())
            .build()
            .create(UploadAPI::class.java)
    }
}
