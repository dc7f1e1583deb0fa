package de.allaro.wachdienst.data.location

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Frische Ortung ohne Cache-Spielraum ([Priority] hoher Genauigkeit), in 15 s
 * sonst null.
 */
fun frischeOrtung(): CurrentLocationRequest = CurrentLocationRequest.Builder()
    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
    .setMaxUpdateAgeMillis(0)
    .setDurationMillis(15_000)
    .setGranularity(Granularity.GRANULARITY_FINE)
    .build()

/**
 * Fließende Ortung, in 10 s ebenfalls null: reicht bis 2 s alte Positionen.
 */
fun fluessigeOrtung(): CurrentLocationRequest = CurrentLocationRequest.Builder()
    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
    .setMaxUpdateAgeMillis(2_000)
    .setDurationMillis(10_000)
    .setGranularity(Granularity.GRANULARITY_FINE)
    .build()

/** Wartet auf die aktuelle Position; bei Abbruch der Anfrage null. */
@SuppressLint("MissingPermission")
suspend fun FusedLocationProviderClient.awaitCurrentLocation(request: CurrentLocationRequest): Location? =
    suspendCancellableCoroutine { cont ->
        getCurrentLocation(request, null)
            .addOnSuccessListener { location -> cont.resume(location) }
            .addOnFailureListener { error -> cont.resumeWithException(error) }
            .addOnCanceledListener { cont.resume(null) }
    }
