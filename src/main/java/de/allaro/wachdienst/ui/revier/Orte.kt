package de.allaro.wachdienst.ui.revier

import android.location.Location
import com.google.gson.Gson

/** Entfernung zweier Punkte in Metern (WGS84, wie Android sie rechnet). */
fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float =
    FloatArray(1).also { Location.distanceBetween(lat1, lon1, lat2, lon2, it) }[0]

/** Die Aufnahmeorte der Fotos (Pfad → Breite/Länge) als Text zum Ablegen im Zustand. */
internal fun orteAlsText(orte: Map<String, Pair<Double, Double>>): String = Gson().toJson(orte)
