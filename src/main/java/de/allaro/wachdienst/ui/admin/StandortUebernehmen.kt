/*
 * Requests one fresh location fix and copies its coordinates into state. standortLaeuft is cleared
 * as soon as the attempt ends.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.FusedLocationProviderClient

import de.allaro.wachdienst.data.location.awaitCurrentLocation
import de.allaro.wachdienst.data.location.frischeOrtung

internal suspend fun standortUebernehmen(
    standortDienst: FusedLocationProviderClient,
    standortLaeuft: MutableState<Boolean>,
    fehler: MutableState<String>,
    breite: MutableState<Double?>,
    laenge: MutableState<Double?>,
) {
    // runCatching turns any failure into null, so an exception and a missing fix give the same
    // message.
    val ort = runCatching { standortDienst.awaitCurrentLocation(frischeOrtung()) }.getOrNull()
    standortLaeuft.value = false
    if (ort == null) {
        fehler.value = "Standort konnte nicht ermittelt werden."
        return
    }
    // Latitude and longitude are only overwritten on success. A failed attempt keeps the previous
    // values.
    breite.value = ort.latitude
    laenge.value = ort.longitude
}
