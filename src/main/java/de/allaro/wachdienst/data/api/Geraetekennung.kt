package de.allaro.wachdienst.data.api

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Liefert dem Server die Geräte-Kennung (Android-ID) und einen Namen.
 */
class Geraetekennung(context: Context) {

    // Anwendungskontext: kein Activity-Leck.
    private val anwendung = context.applicationContext

    val kennung: String? by lazy {
        // Errors while reading and blank values both yield null, so the header is then left out.
        runCatching {
            Settings.Secure.getString(anwendung.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Falls back to a fixed name when the model is unavailable, so the name header is always set.
     */
    val name: String = Build.MODEL ?: "Android-Gerät"
}
