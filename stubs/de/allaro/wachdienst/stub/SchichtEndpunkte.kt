// Stand-in-Backend (siehe StubServer.kt), Bereich Revier-Schichten, Zeiterfassung und Fahrzeuge:
// schichten, schichten/{sa}/psa|fahrzeug|objekte|beenden, zeiterfassung/aktuell|einstempeln|ausstempeln,
// fahrzeuge, fahrzeuge/{v}/uebergabe, fahrzeuge/{v}/nicht-moeglich, fahrzeuge/nicht-moeglich.
// Seed-Abschnitte: "schichten" (Schichtzuweisungen, Objekte verweisen nur per rundgang_id auf die
// Rundgänge) und "fahrzeuge".
package de.allaro.wachdienst.stub

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

fun StubServer.schichtEndpunkte() {
    get("schichten") { a ->
        val heute = LocalDate.now()
        // Heutige Zuweisungen, dazu nicht beendete von gestern.
        val liste = state.schichten.filter { s ->
            s.userId == a.angemeldet.id && (s.tag == 0 || (s.tag == -1 && s.endedAt == null))
        }.map { schichtDto(it, heute) }
        json(mapOf("data" to liste))
    }

    get("zeiterfassung/aktuell") { a ->
        json(mapOf("data" to state.zeiten.lastOrNull { it.userId == a.angemeldet.id && it.endedAt == null }))
    }

    post("zeiterfassung/einstempeln") { a ->
        val id = a.angemeldet.id
        if (state.zeiten.any { it.userId == id && it.endedAt == null }) abbrechen(409, "Die Arbeitszeit läuft bereits.")
        val jetzt = OffsetDateTime.now()
        val eintrag = StubZeiteintrag(
            id = (state.zeiten.maxOfOrNull { it.id } ?: 0) + 1,
            userId = id,
            date = jetzt.toLocalDate().toString(),
            startedAt = a.json().text("started_at") ?: jetzt.toString(),
            device = a.json().text("device"),
        )
        state.zeiten += eintrag
        json(eintrag, 201)
    }

    post("zeiterfassung/ausstempeln") { a ->
        val eintrag = state.zeiten.lastOrNull { it.userId == a.angemeldet.id && it.endedAt == null }
            ?: abbrechen(409, "Es läuft keine Arbeitszeit.")
        eintrag.endedAt = a.json().text("ended_at") ?: OffsetDateTime.now().toString()
        json(eintrag)
    }

    post("schichten/{shiftAssignment}/psa") { a ->
        val s = eigeneSchicht(a)
        if (s.psaBestaetigt) abbrechen(409, "Die PSA ist für diese Schicht schon bestätigt.")
        s.psaBestaetigt = true
        s.psaAm = a.json().text("occurred_at") ?: OffsetDateTime.now().toString()
        leer()
    }

    get("schichten/{shiftAssignment}/fahrzeug") { a ->
        val s = eigeneSchicht(a)
        val offen = state.offeneUebernahme(a.angemeldet.id)
        val fahrzeug = s.vehicleId?.let { v -> state.fahrzeuge.firstOrNull { it.id == v } }
        json(mapOf("data" to mapOf(
            "required" to (s.vehicleId != null),
            "satisfied" to (s.vehicleId == null || offen?.vehicleId == s.vehicleId),
            "vehicle_id" to s.vehicleId,
            "license_plate" to fahrzeug?.licensePlate,
            "reason" to fahrzeug?.let { "Für diese Schicht ist ${it.licensePlate} eingeplant." },
            "open_pickup" to offen?.let { state.offenDto(it) },
        )))
    }

    get("schichten/{shiftAssignment}/objekte") { a ->
        val s = eigeneSchicht(a)
        // Objekte in Seed-Reihenfolge; vor jedem neuen Standort eine Trennzeile.
        val eintraege = mutableListOf<Map<String, Any?>>()
        s.objekte.forEach { o ->
            if (eintraege.lastOrNull { it["typ"] == "trenner" }?.get("name") != o.site) {
                eintraege += mapOf("typ" to "trenner", "id" to eintraege.size + 1, "name" to o.site)
            }
            eintraege += mapOf("typ" to "objekt", "id" to o.rundgangId, "name" to o.name)
        }
        json(mapOf("data" to s.objekte.map { state.objektDto(s, it) }, "eintraege" to eintraege))
    }

    post("schichten/{shiftAssignment}/beenden") { a ->
        val s = eigeneSchicht(a)
        if (s.endedAt != null) abbrechen(410, "Die Schicht ist bereits beendet.")
        s.endedAt = a.json().text("ended_at") ?: OffsetDateTime.now().toString()
        leer()
    }

    get("fahrzeuge") { a ->
        val eingeplant = state.schichten.filter { it.userId == a.angemeldet.id && it.tag == 0 && it.endedAt == null }
            .mapNotNull { it.vehicleId }.toSet()
        json(mapOf(
            "data" to state.fahrzeuge.map { f ->
                mapOf(
                    "id" to f.id,
                    "license_plate" to f.licensePlate,
                    "display_name" to f.displayName,
                    "odometer_km" to f.odometerKm,
                    "planned" to (f.id in eingeplant),
                    "inspection_status" to f.inspectionStatus,
                )
            },
            "open_pickup" to state.offeneUebernahme(a.angemeldet.id)?.let { state.offenDto(it) },
        ))
    }

    post("fahrzeuge/{vehicle}/uebergabe") { a ->
        val fahrzeug = fahrzeug(a)
        val felder = a.formular()
        val uuid = felder["client_uuid"]
        if (uuid != null && state.uebergaben.any { it.clientUuid == uuid }) abbrechen(409, "Diese Übergabe ist schon eingegangen.")
        val typ = felder["type"]
        if (typ != "pickup" && typ != "return") abbrechen(422, "Unbekannte Übergabeart.")
        val offen = state.offeneUebernahme(a.angemeldet.id)
        if (typ == "return" && offen?.vehicleId != fahrzeug.id) abbrechen(422, "Dieses Fahrzeug ist nicht übernommen.")
        if (typ == "pickup" && offen != null) abbrechen(422, "Es ist noch ein Fahrzeug übernommen (${offen.vehicleId}).")
        val km = felder["odometer_km"]?.toIntOrNull()
        val u = StubUebergabe(
            id = (state.uebergaben.maxOfOrNull { it.id } ?: 0) + 1,
            userId = a.angemeldet.id,
            vehicleId = fahrzeug.id,
            type = typ,
            shiftAssignmentId = felder["shift_assignment_id"]?.toIntOrNull(),
            clientUuid = uuid,
            occurredAt = felder["occurred_at"],
            odometerKm = km,
            conditionOk = felder["condition_ok"] == "1",
            defectNote = felder["defect_note"],
            opsCenterCalled = felder["ops_center_called"] == "1",
            fotos = a.teile().count { it.name == "photos[]" && it.dateiname != null },
            seiten = a.teile().filter { it.name == "sides[]" }.map { it.inhalt.toString(Charsets.UTF_8) },
        )
        state.uebergaben += u
        if (km != null) fahrzeug.odometerKm = km
        json(mapOf("id" to u.id), 201)
    }

    post("fahrzeuge/{vehicle}/nicht-moeglich") { a -> nichtMoeglich(a, fahrzeug(a).id) }

    post("fahrzeuge/nicht-moeglich") { a -> nichtMoeglich(a, null) }
}

private fun StubServer.eigeneSchicht(a: Anfrage): StubSchicht =
    state.schichten.firstOrNull { it.id == a.zahl("shiftAssignment") && it.userId == a.angemeldet.id }
        ?: abbrechen(404, "Schicht nicht gefunden.")

private fun StubServer.fahrzeug(a: Anfrage): StubFahrzeug =
    state.fahrzeuge.firstOrNull { it.id == a.zahl("vehicle") } ?: abbrechen(404, "Fahrzeug nicht gefunden.")

private fun StubServer.nichtMoeglich(a: Anfrage, fahrzeugId: Int?): Antwort {
    val body = a.json()
    val uuid = body.text("client_uuid")
    if (uuid != null && state.uebergaben.any { it.clientUuid == uuid }) abbrechen(409, "Diese Meldung ist schon eingegangen.")
    val grund = body.text("defect_note")?.takeIf { it.isNotBlank() } ?: abbrechen(422, "Bitte einen Grund angeben.")
    val u = StubUebergabe(
        id = (state.uebergaben.maxOfOrNull { it.id } ?: 0) + 1,
        userId = a.angemeldet.id,
        vehicleId = fahrzeugId,
        type = "refused",
        shiftAssignmentId = body.zahl("shift_assignment_id"),
        clientUuid = uuid,
        occurredAt = body.text("occurred_at"),
        defectNote = grund,
        opsCenterCalled = body.get("ops_center_called")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
    )
    state.uebergaben += u
    return json(mapOf("id" to u.id), 201)
}

/** Die letzte Übernahme des Benutzers, wenn danach keine Rückgabe desselben Fahrzeugs kam. */
fun StubState.offeneUebernahme(userId: Int): StubUebergabe? {
    val eigene = uebergaben.filter { it.userId == userId && (it.type == "pickup" || it.type == "return") }
    return eigene.lastOrNull()?.takeIf { it.type == "pickup" }
}

private fun StubState.offenDto(u: StubUebergabe): Map<String, Any?> = mapOf(
    "vehicle_id" to u.vehicleId,
    "license_plate" to fahrzeuge.firstOrNull { it.id == u.vehicleId }?.licensePlate,
    "odometer_km" to u.odometerKm,
)

private fun schichtDto(s: StubSchicht, heute: LocalDate): Map<String, Any?> = mapOf(
    "id" to s.id,
    "date" to heute.plusDays(s.tag.toLong()).toString(),
    "shift" to mapOf("name" to s.shift.name, "abbreviation" to s.shift.abbreviation, "color" to s.shift.color),
    "customer" to s.customer,
    "site" to s.site,
    "start_time" to s.startTime,
    "end_time" to s.endTime,
    "break_minutes" to s.breakMinutes,
    "note" to s.note,
    "open_now" to (s.endedAt == null),
    "from_yesterday" to (s.tag == -1),
    "ended_at" to s.endedAt?.let { runCatching { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault(it) },
    "psa_bestaetigt" to s.psaBestaetigt,
)

/** Stand eines Objekts aus den Durchgängen seines Rundgangs: erledigte dieser Schicht, offener von wem auch immer. */
private fun StubState.objektDto(s: StubSchicht, o: StubSchichtObjekt): Map<String, Any?> {
    val runsDone = durchgaenge.count { it.patrolId == o.rundgangId && it.shiftAssignmentId == s.id && it.status == "completed" }
    val offen = durchgaenge.lastOrNull { it.patrolId == o.rundgangId && it.status == "open" }
    return mapOf(
        "id" to o.rundgangId,
        "name" to o.name,
        "site" to o.site,
        "checkpoints_count" to o.checkpointsCount,
        "done" to (runsDone >= o.runsRequired),
        "runs_done" to runsDone,
        "runs_required" to o.runsRequired,
        "visit_done" to (runsDone > 0),
        "running" to (offen != null && offen.pausedAt == null),
        "paused" to (offen?.pausedAt != null),
        "running_by" to offen?.let { benutzer(it.benutzerId)?.name },
        "running_since" to offen?.startedAt,
        "open_run_id" to offen?.id,
        "available_now" to o.availableNow,
        "starts_at" to o.startsAt,
        "starts_in_minutes" to null,
        "window_label" to o.windowLabel,
        "window_until" to o.windowUntil,
    )
}

// Seed-Klassen (jeder Parameter mit Vorgabe, siehe StubState.kt).

/** Eine Schichtzuweisung; [tag] relativ zu heute (0 = heute, -1 = gestern). */
class StubSchicht(
    val id: Int = 0,
    val userId: Int = 0,
    val tag: Int = 0,
    val shift: StubSchichtArt = StubSchichtArt(),
    val customer: String? = null,
    val site: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val breakMinutes: Int? = null,
    val note: String? = null,
    /** Eingeplantes Fahrzeug; gesetzt = die Schicht verlangt eine Fahrzeugübernahme. */
    val vehicleId: Int? = null,
    val objekte: List<StubSchichtObjekt> = emptyList(),
    var psaBestaetigt: Boolean = false,
    var psaAm: String? = null,
    var endedAt: String? = null,
)

class StubSchichtArt(val name: String = "", val abbreviation: String = "", val color: String? = null)

/**
 * Ein Objekt der Schicht, über [rundgangId] mit dem Rundgang (Abschnitt "rundgaenge") verbunden.
 * Seinen Laufzustand geben die Durchgänge dieses Rundgangs (siehe objektDto).
 */
class StubSchichtObjekt(
    val rundgangId: Int = 0,
    val name: String = "",
    val site: String? = null,
    val checkpointsCount: Int = 0,
    val runsRequired: Int = 1,
    val availableNow: Boolean = true,
    val startsAt: String? = null,
    val windowLabel: String? = null,
    val windowUntil: String? = null,
)

class StubZeiteintrag(
    val id: Int = 0,
    val userId: Int = 0,
    val date: String = "",
    val startedAt: String = "",
    var endedAt: String? = null,
    val breakMinutes: Int = 0,
    val onBreak: Boolean = false,
    val device: String? = null,
)

class StubFahrzeug(
    val id: Int = 0,
    val licensePlate: String = "",
    val displayName: String = "",
    var odometerKm: Int? = null,
    val inspectionStatus: String? = null,
)

/** Übernahme ("pickup"), Rückgabe ("return") oder "nicht möglich" ("refused"). */
class StubUebergabe(
    val id: Int = 0,
    val userId: Int = 0,
    val vehicleId: Int? = null,
    val type: String = "",
    val shiftAssignmentId: Int? = null,
    val clientUuid: String? = null,
    val occurredAt: String? = null,
    val odometerKm: Int? = null,
    val conditionOk: Boolean = true,
    val defectNote: String? = null,
    val opsCenterCalled: Boolean = false,
    val fotos: Int = 0,
    val seiten: List<String> = emptyList(),
)
