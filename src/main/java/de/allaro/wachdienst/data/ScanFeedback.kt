package de.allaro.wachdienst.data

import android.content.Context
import android.media.MediaPlayer

import de.allaro.wachdienst.R

/** Spielt einen kurzen Scan-Beep ab (res/raw/beep). Best-effort — blockiert nie den Ablauf. */
fun playScanBeep(context: Context) {
    // Any failure is swallowed; a missing beep must not interrupt scanning.
    runCatching {
        // The application context keeps the player from holding an activity; create may return
        // null, which skips playback.
        MediaPlayer.create(context.applicationContext, R.raw.beep)?.apply {
            // Releases the player after one playback, since each call makes a new instance.
            setOnCompletionListener { release() }
            start()
        }
    }
}
