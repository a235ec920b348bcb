package com.ralbelor.api

import com.ralbelor.ClickApplication
import com.ralbelor.app.UserInfo
import com.ralbelor.util.ActivityUtil
import com.ralbelor.util.NetworkUtil

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the customer's API (ApiService, BNDService). Every request carries the signed-in
 * user's "x-access-token" unless the call sets it itself.
 */
class RestClient private constructor() {

    private var retrofit: Retrofit? = null

    /**
     * Roots the services at baseUrl. A base that is not a valid URL (e.g. one made from an
     * IPv4:port customer id) falls back to the customer URL + "api/".
     */
    @Synchronized
    fun init(baseUrl: String) {
        var url = baseUrl.toHttpUrlOrNull()
        if (url == null) {
            ClickApplication.getInstance()?.let {
                url = ActivityUtil.getCustomerUrl(it, "api/").toHttpUrlOrNull()
            }
        }
        val base = url ?: return

        val client = NetworkUtil.okHttpClient().newBuilder()
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val token = UserInfo.getAccessToken()
                if (token != null && request.header(ACCESS_TOKEN) == null) {
                    chain.proceed(request.newBuilder().header(ACCESS_TOKEN, token).build())
                } else {
                    chain.proceed(request)
                }
            })
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    fun <T> createService(service: Class<T>): T {
        if (retrofit == null) {
            ClickApplication.getInstance()?.let { init(ActivityUtil.getBaseApiUrl(it)) }
        }
        return retrofit?.create(service) ?: throw IllegalStateException("RestClient has no base URL")
    }

    companion object {
        private const val ACCESS_TOKEN = "x-access-token"

        private val client: RestClient by lazy { RestClient() }

        @JvmStatic
        fun getInstance(): RestClient = client
    }
}
