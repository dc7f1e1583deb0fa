package de.allaro.wachdienst.data.api

import de.allaro.wachdienst.BuildConfig
import de.allaro.wachdienst.data.store.TokenStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hängt bei JEDER Anfrage an den EIGENEN Host den Token als Bearer-Header an
 * und meldet das Gerät.
 *
 * @param festesToken wenn gesetzt, wird genau DIESER Token verwendet statt des
 *                    gespeicherten.
 */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val geraet: Geraetekennung,
    private val festesToken: String? = null,
) : Interceptor {

    private companion object {
        // Der EIGENE Host: nur Anfragen an ihn bekommen Token und Gerätedaten.
        val EIGENER_HOST: String get() = BASE_URL.toHttpUrl().host
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        // Token and device headers go only to the own host; other hosts get just the Accept
        // header, so the token never leaks elsewhere.
        if (chain.request().url.host == EIGENER_HOST) {
            (festesToken ?: tokenStore.token)?.let {
                request.addHeader("Authorization", "Bearer $it")
            }
            geraet.kennung?.let { request.addHeader("X-Geraet-Kennung", it) }
            request.addHeader("X-Geraet-Name", geraet.name)
            request.addHeader("X-Geraet-Plattform", "android")
            request.addHeader("X-App-Fassung", BuildConfig.VERSION_NAME)
            request.addHeader("X-App-Bau", BuildConfig.VERSION_CODE.toString())
        }
        request.addHeader("Accept", "application/json")

        // The 401 check below looks at the original request's host, so a 401 from a foreign host
        // never invalidates the stored token.
        val antwort = chain.proceed(request.build())
        // 401 = der gespeicherte Token ist nicht mehr gültig; das dem Speicher melden.
        if (antwort.code == 401 && festesToken == null &&
            chain.request().url.host == EIGENER_HOST && tokenStore.token != null
        ) {
            // Only a stored token is rejected here; a fixed token's 401 is passed back unchanged.
            tokenStore.vomServerAbgewiesen()
        }
        return antwort
    }
}
