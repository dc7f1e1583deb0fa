/*
 * Builds the Retrofit ApiService: an OkHttp client with fixed timeouts, an AuthInterceptor given
 * the token store, device identifier and optional fixed token, logging only in debug builds, and
 * Gson mapping snake_case JSON fields.
 */
package de.allaro.wachdienst.data.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

import de.allaro.wachdienst.BuildConfig
import de.allaro.wachdienst.data.store.TokenStore

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Die API-Adresse; die Einstellung `wachdienst.api` (System-Property) richtet die App auf einen anderen Server. */
internal val BASE_URL: String
    get() = System.getProperty("wachdienst.api") ?: "https://portal.wachdienst.example/api/v1/"

object ApiClient {

    fun create(
        tokenStore: TokenStore,
        geraet: Geraetekennung,
        /** Optionales festes Token, das an den [AuthInterceptor] übergeben wird. */
        festesToken: String? = null,
    ): ApiService {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs request and response lines without headers or bodies; release builds log
            // nothing.
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        // AuthInterceptor is added before logging, so the logger sees each request as
        // AuthInterceptor passes it on; writes may take 300 s, reads 30 s.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore, geraet, festesToken))
            .addInterceptor(logging)
            .build()

        // JSON-Feldnamen in snake_case → Kotlin-Felder werden
        // in lower_case_with_underscores auf- und abgebildet.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        // BASE_URL is read here on every call, so the system property must be set beforehand;
        // Retrofit rejects a base URL without a trailing slash.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
