package de.allaro.wachdienst.ui.revier

import android.location.Location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import kotlinx.coroutines.channels.Channel

/**
 * Leitet den jeweils letzten gemeldeten Standort in den Strom weiter.
 */
class StromEmpfaenger internal constructor(private val strom: Channel<Location>) : LocationCallback() {
    override fun onLocationResult(ergebnis: LocationResult) {
        // trySend never suspends inside the callback; if the channel is full or closed, the
        // location is simply dropped. A null lastLocation sends nothing.
        ergebnis.lastLocation?.let { strom.trySend(it) }
    }
}
