// Stand-in-Backend (siehe StubServer.kt), Bereich Interventionen: Alarmobjekte, Kataloge, Start,
// Ankunft, Feststellung, Abschluss, Abbruch und Fotos eines Einsatzes.
package de.allaro.wachdienst.stub

import java.time.OffsetDateTime

fun StubServer.interventionEndpunkte() {
    get("objekte") { a ->
        val nurAlarm = a.query["nur_alarmobjekte"] == "true"
        val objekte = state.objekte.filter { !nurAlarm || it.isAlarmObject }
        json(mapOf(
            "data" to objekte,
            "groups" to objekte.groupBy { it.customer ?: "Ohne Kunde" }.map { (k, s) -> mapOf("customer" to k, "sites" to s) },
        ))
    }

    get("interventionen/kataloge") { a ->
        val grund = a.query["grund"]
        json(mapOf(
            "reasons" to state.einsatzGruende,
            // Ohne Grund alle Gruppen, sonst die für diesen Grund (eine Gruppe ohne Gründe gilt für alle).
            "finding_groups" to state.einsatzFeststellungen
                .filter { grund == null || it.gruende.isEmpty() || grund in it.gruende }
                .map { mapOf("group" to it.group, "items" to it.items) },
        ))
    }

    post("interventionen/{site}/start") { a ->
        if (!a.angemeldet.appAccess.intervention) abbrechen(403, "Keine Berechtigung für Einsätze.")
        val objekt = state.objekte.firstOrNull { it.id == a.zahl("site") } ?: abbrechen(404, "Objekt nicht gefunden.")
        if (!objekt.isAlarmObject) abbrechen(422, "Das Objekt ist kein Alarmobjekt.")
        val body = a.json()
        val grund = state.einsatzGruende.firstOrNull { it.key == body.text("alarm_reason") }
            ?: abbrechen(422, "Unbekannter Alarmgrund.")
        val kennung = body.text("client_uuid")
        if (kennung != null && state.interventionen.any { it.clientUuid == kennung }) {
            abbrechen(409, "Dieser Einsatz wurde bereits gestartet.")
        }
        val e = StubIntervention(
            id = (state.interventionen.maxOfOrNull { it.id } ?: 0) + 1, benutzerId = a.angemeldet.id,
            siteId = objekt.id, clientUuid = kennung, alarmReason = grund.key, alarmReceivedAt = jetzt(),
        )
        state.interventionen += e
        json(mapOf("id" to e.id, "alarm_received_at" to e.alarmReceivedAt), 201)
    }

    get("interventionen/{intervention}") { a -> json(state.einsatzDetail(einsatz(a))) }

    patch("interventionen/{intervention}/ankunft") { a ->
        val e = offenerEinsatz(a)
        if (e.arrivedAt != null) abbrechen(409, "Die Ankunft ist bereits gemeldet.")
        e.arrivedAt = a.json().text("arrived_at") ?: jetzt()
        e.events += StubEinsatzEreignis(naechsteEreignisId(), "arrival", "Ankunft vor Ort", occurredAt = e.arrivedAt!!)
        json(mapOf("arrived_at" to e.arrivedAt))
    }

    post("interventionen/{intervention}/feststellung") { a ->
        val e = offenerEinsatz(a)
        if (e.arrivedAt == null) abbrechen(422, "Erst die Ankunft melden.")
        val felder = a.formular()
        val kennung = felder["client_uuid"]
        if (kennung != null && e.events.any { it.clientUuid == kennung }) abbrechen(409, "Feststellung bereits erfasst.")
        val befund = state.einsatzFeststellungen
            .filter { it.gruende.isEmpty() || e.alarmReason in it.gruende }
            .flatMap { it.items }.firstOrNull { it.key == felder["finding"] }
            ?: abbrechen(422, "Unbekannte Feststellung.")
        val fotos = a.teile().filter { it.name == "photos[]" && it.dateiname != null }.map { teil ->
            ((state.einsatzFotos.keys.maxOrNull() ?: 0) + 1).also { state.einsatzFotos[it] = teil.inhalt }
        }
        val ereignis = StubEinsatzEreignis(
            naechsteEreignisId(), "finding", befund.label, felder["note"]?.ifBlank { null },
            fotos.toMutableList(), felder["occurred_at"] ?: jetzt(), kennung,
        )
        e.events += ereignis
        json(mapOf("id" to ereignis.id, "label" to ereignis.label, "occurred_at" to ereignis.occurredAt), 201)
    }

    post("interventionen/{intervention}/abschliessen") { a ->
        val e = offenerEinsatz(a)
        if (e.arrivedAt == null) abbrechen(422, "Ohne Ankunft kann der Einsatz nicht abgeschlossen werden.")
        val teile = a.teile()
        e.signatur = teile.firstOrNull { it.name == "signature" && it.dateiname != null }?.inhalt
        e.departedAt = a.formular()["departed_at"] ?: jetzt()
        json(mapOf("id" to e.id, "departed_at" to e.departedAt))
    }

    post("interventionen/{intervention}/abbrechen") { a ->
        val e = offenerEinsatz(a)
        val body = a.json()
        e.cancelReason = body.text("reason")?.ifBlank { null } ?: abbrechen(422, "Bitte einen Grund angeben.")
        e.cancelledAt = body.text("cancelled_at") ?: jetzt()
        json(mapOf("cancelled_at" to e.cancelledAt))
    }

    get("interventionen/{intervention}/fotos/{photo}") { a ->
        val e = einsatz(a)
        val id = a.zahl("photo")
        if (e.events.none { id in it.photoIds }) abbrechen(404, "Foto nicht gefunden.")
        Antwort(200, state.einsatzFotos.getValue(id), "image/jpeg")
    }
}

private fun jetzt() = OffsetDateTime.now().withNano(0).toString()

private fun StubServer.naechsteEreignisId() = (state.interventionen.flatMap { it.events }.maxOfOrNull { it.id } ?: 0) + 1

/** Der Einsatz des Pfads; nur der eigene. */
private fun StubServer.einsatz(a: Anfrage): StubIntervention =
    state.interventionen.firstOrNull { it.id == a.zahl("intervention") && it.benutzerId == a.angemeldet.id }
        ?: abbrechen(404, "Einsatz nicht gefunden.")

/** Wie [einsatz]; ein abgeschlossener oder abgebrochener Einsatz ist geschlossen (410). */
private fun StubServer.offenerEinsatz(a: Anfrage): StubIntervention = einsatz(a).also {
    if (it.departedAt != null) abbrechen(410, "Der Einsatz ist bereits abgeschlossen.")
    if (it.cancelledAt != null) abbrechen(410, "Der Einsatz wurde abgebrochen.")
}

private fun StubState.einsatzDetail(e: StubIntervention) = mapOf(
    "id" to e.id,
    "alarm_reason" to e.alarmReason,
    "alarm_reason_label" to einsatzGruende.firstOrNull { it.key == e.alarmReason }?.label,
    "alarm_received_at" to e.alarmReceivedAt,
    "arrived_at" to e.arrivedAt,
    "departed_at" to e.departedAt,
    "cancelled_at" to e.cancelledAt,
    "site" to objekte.firstOrNull { it.id == e.siteId },
    "events" to e.events.map {
        mapOf("id" to it.id, "type" to it.type, "label" to it.label, "note" to it.note, "photo_ids" to it.photoIds, "occurred_at" to it.occurredAt)
    },
)
