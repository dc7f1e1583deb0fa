// Stand-in für Google Play services' Fused Location (play-services-location): Play services läuft
// auf dem Host nicht, der echte FusedLocationProviderClient liefert unter Robolectric keine Position
// (geprüft: getCurrentLocation scheitert mit GooglePlayServicesMissingManifestValueException).
// Dieselben Klassennamen liegen in target/test-classes vor den AAR-Klassen und ersetzen sie beim Lauf.
// Nur die Methoden, die die App ruft; sie reichen an Androids LocationManager weiter (GPS), den ein
// Lauf über Robolectrics ShadowLocationManager mit Positionen speist.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface FusedLocationProviderClient {
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location>
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void>
    fun removeLocationUpdates(callback: LocationCallback): Task<Void>
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        Ortung(context.getSystemService(LocationManager::class.java)!!)
}

private class Ortung(private val lm: LocationManager) : FusedLocationProviderClient {
    private val hoerer = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Ignores request and token and returns the last known GPS fix, or null if there is none; the
     * real client obtains a current location and honours cancellation.
     */
    override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> =
        Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val l = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        hoerer[callback] = l
        // Ohne Mindestabstand in der Zeit: jede Position, die ein Lauf meldet, kommt an.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, l, looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        hoerer.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
