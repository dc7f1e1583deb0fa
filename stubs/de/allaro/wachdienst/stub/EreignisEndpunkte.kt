// Stand-in-Backend (siehe StubServer.kt), Bereich Rundgang-Info: Ereignisarten (Abschnitt
// "ereignisarten" in seed.json; ohne "objekte" gilt eine Art für alle Objekte), gemeldete Ereignisse
// mit Fotos (multipart; dieselbe client_uuid noch einmal → 409, unbekannte Art → 422) und die
// Wegstrecke eines Rundgangs (Punkte je Benutzer).
package de.allaro.wachdienst.stub

import java.time.OffsetDateTime

fun StubServer.ereignisEndpunkte() {
    get("ereignisarten") { a ->
        val objekt = a.query["objekt"]?.toIntOrNull()
        json(mapOf("data" to state.ereignisarten.filter { it.objekte.isEmpty() || objekt in it.objekte }
            .map { mapOf("id" to it.id, "name" to it.name, "icon" to it.icon, "color" to it.color, "is_alarm" to it.isAlarm) }))
    }

    post("ereignisse") { a ->
        val teile = a.teile()
        val felder = teile.filter { it.dateiname == null }.associate { it.name to it.inhalt.toString(Charsets.UTF_8) }
        val kennung = felder["client_uuid"]
        if (kennung != null && state.ereignisse.any { it.clientUuid == kennung }) abbrechen(409, "Dieses Ereignis ist schon gemeldet.")
        val art = state.ereignisarten.firstOrNull { it.id == felder["event_type_id"]?.toIntOrNull() }
            ?: abbrechen(422, "Unbekannte Ereignisart.")
        val e = StubEreignis(
            state.ereignisse.size + 1, a.angemeldet.id, kennung, art.id, felder["site_id"]?.toIntOrNull(), felder["description"],
            felder["occurred_at"] ?: OffsetDateTime.now().toString(), felder["latitude"]?.toDouble(), felder["longitude"]?.toDouble(),
            teile.filter { it.name == "photos[]" && it.dateiname != null }.map { it.inhalt }, felder["quantity"]?.toIntOrNull(),
        )
        state.ereignisse += e
        json(mapOf("id" to e.id, "occurred_at" to e.occurredAt), 201)
    }

    post("rundgaenge/{patrol}/spur") { a ->
        val r = state.rundgaenge.firstOrNull { it.id == a.zahl("patrol") } ?: abbrechen(404, "Rundgang nicht gefunden.")
        val punkte = a.json().getAsJsonArray("points") ?: abbrechen(422, "Die Punkte fehlen.")
        for (p in punkte.map { it.asJsonObject }) {
            state.spurpunkte += StubSpurpunkt(r.id, a.angemeldet.id, p["latitude"].asDouble, p["longitude"].asDouble, p["recorded_at"].asString)
        }
        leer()
    }
}

class StubEreignisart(val id: Int = 0, val name: String = "", val icon: String? = null, val color: String? = null,
    val isAlarm: Boolean = false, val objekte: List<Int> = emptyList())

class StubEreignis(val id: Int, val benutzerId: Int, val clientUuid: String?, val typId: Int, val siteId: Int?,
    val description: String?, val occurredAt: String, val latitude: Double?, val longitude: Double?, val fotos: List<ByteArray>,
    val anzahl: Int? = null)

class StubSpurpunkt(val patrolId: Int, val benutzerId: Int, val latitude: Double, val longitude: Double, val recordedAt: String)
