package com.zalroria.manunited.services

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalroria.manunited.helpers.Constants
import com.zalroria.manunited.helpers.Utils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the portal's API on Constants.BASE_URL, or on the URL of the `portal.url` setting (a
 * system property) when it is given. Every request carries the app, version, device, region and
 * user headers, and the answers are handed to the main thread, where the callers touch their views.
 */
object ServiceGenerator {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header(AppNetworkService.HEADER_APP, Constants.API_APP_ID)
                    .header(AppNetworkService.HEADER_APP_VERSION, Utils.getCurrentVersion().toString())
                    .header(AppNetworkService.HEADER_DEV, Build.MANUFACTURER + " " + Build.MODEL)
                    .header(AppNetworkService.HEADER_REGION, Constants.API_REGION)
                    .header(AppNetworkService.HEADER_USER_ID, Utils.getUserId())
                    .build()
            )
        }.build()
    }

    fun <S> createService(serviceClass: Class<S>): S {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("portal.url") ?: Constants.BASE_URL)
            .client(client)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            // Scalars first, so Call<String> answers stay plain text; everything else is JSON.
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Utils.getGSON()))
            .build()
            .create(serviceClass)
    }
}
