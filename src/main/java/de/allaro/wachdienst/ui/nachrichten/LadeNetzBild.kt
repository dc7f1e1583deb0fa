package de.allaro.wachdienst.ui.nachrichten

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.allaro.wachdienst.data.api.ApiService

/**
 * Lädt ein Foto eines Beitrags über den API-Client (so geht der Token mit). Als Vorschau wird es
 * verkleinert dekodiert (inSampleSize 4), [gross] in voller Größe. Fehler ergeben null.
 */
suspend fun ladeNetzBild(apiService: ApiService, url: String, gross: Boolean = false): ImageBitmap? = runCatching {
    val antwort = apiService.teamNachrichtBild(url)
    // The body is closed after reading, and an unsuccessful answer returns null.
    val bytes = antwort.body()?.use { it.bytes() }?.takeIf { antwort.isSuccessful } ?: return null
    // With a sample size of 4, width and height drop to a quarter; for example, 4000×3000 becomes
    // 1000×750.
    val opts = BitmapFactory.Options().apply { inSampleSize = if (gross) 1 else 4 }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
}.getOrNull()
