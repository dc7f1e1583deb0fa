// Stand-in-Backend (siehe StubServer.kt), Bereich Admin und Schichtplanung: Objekte mit ihren
// Kontrollpunkten, Chips, Rundgänge und ihre Punkte, die Einteilung von Mitarbeitern in Schichten.
package de.allaro.wachdienst.stub

import java.net.URLDecoder
import java.time.LocalDate

fun StubServer.adminEndpunkte() {
    // ----- Schichtplanung -----
    get("admin/schichtplanung") { a ->
        a.nurAdmin()
        val von = a.datum("von")
        val bis = a.datum("bis")
        json(
            mapOf(
                "von" to von.toString(),
                "bis" to bis.toString(),
                "shifts" to state.adminSchichten,
                "employees" to state.benutzer.map { mapOf("id" to it.id, "name" to it.name) },
                "assignments" to state.adminZuweisungen
                    .filter { LocalDate.parse(it.date) in von..bis }
                    .sortedBy { it.date }
                    .map { z ->
                        mapOf(
                            "id" to z.id, "shift_id" to z.shiftId, "user_id" to z.userId,
                            "user_name" to state.benutzer(z.userId)?.name, "date" to z.date,
                        )
                    },
            )
        )
    }

    post("admin/schichtplanung") { a ->
        a.nurAdmin()
        val form = a.formular()
        val schicht = state.adminSchichten.firstOrNull { it.id == form["shift_id"]?.toIntOrNull() }
            ?: abbrechen(422, "Die Schicht gibt es nicht.")
        val person = state.benutzer(form["user_id"]?.toIntOrNull() ?: 0)
            ?: abbrechen(422, "Den Mitarbeiter gibt es nicht.")
        // dates[] kommt mehrfach; formular() behielte nur das letzte Feld.
        val tage = a.text.split('&').filter { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) == "dates[]" }
            .map { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            .map { runCatching { LocalDate.parse(it).toString() }.getOrElse { abbrechen(422, "Ungültiges Datum.") } }
            .distinct()
        if (tage.isEmpty()) abbrechen(422, "Bitte mindestens einen Tag wählen.")
        val (vorhanden, neu) = tage.partition { tag ->
            state.adminZuweisungen.any { it.shiftId == schicht.id && it.userId == person.id && it.date == tag }
        }
        neu.forEach { tag ->
            state.adminZuweisungen += StubAdminZuweisung(state.adminZuweisungen.maxOfOrNull { it.id }?.plus(1) ?: 1, schicht.id, person.id, tag)
        }
        json(mapOf("angelegt" to neu.size, "uebersprungen" to vorhanden.size), 201)
    }

    delete("admin/schichtplanung/{assignment}") { a ->
        a.nurAdmin()
        if (!state.adminZuweisungen.removeIf { it.id == a.zahl("assignment") }) abbrechen(404, "Die Einteilung gibt es nicht.")
        leer()
    }

    // ----- Objekte, Kontrollpunkte, Chips -----
    get("admin/objekte") { a ->
        a.nurAdmin()
        json(mapOf("data" to state.adminObjekte.map { o ->
            mapOf(
                "id" to o.id, "name" to o.name, "customer" to o.customer,
                "patrols" to state.adminRundgaenge.filter { it.siteId == o.id }.map { mapOf("id" to it.id, "name" to it.name) },
                "checkpoints" to state.adminPunkte.filter { it.siteId == o.id && !it.geloescht }.map { p ->
                    mapOf(
                        "id" to p.id, "name" to p.name, "tag_identifier" to p.tagIdentifier,
                        "latitude" to p.latitude, "longitude" to p.longitude, "patrols" to state.rundgangNamen(p.id),
                    )
                },
            )
        }))
    }

    get("admin/kontrollpunkte/tag") { a ->
        a.nurAdmin()
        val tag = a.query["tag"]?.trim().orEmpty().ifEmpty { abbrechen(422, "Der Chip fehlt.") }
        val p = state.adminPunkte.firstOrNull { it.tagIdentifier.equals(tag, ignoreCase = true) }
        json(mapOf("frei" to (p == null), "checkpoint" to p?.let { state.belegung(it) }))
    }

    patch("admin/kontrollpunkte/{checkpoint}/tag") { a ->
        a.nurAdmin()
        val p = state.adminPunkte.firstOrNull { it.id == a.zahl("checkpoint") && !it.geloescht } ?: abbrechen(404, "Den Kontrollpunkt gibt es nicht.")
        val tag = a.formular()["tag_identifier"]?.trim().orEmpty().ifEmpty { abbrechen(422, "Der Chip fehlt.") }
        state.chipFrei(tag, ausser = p.id)
        p.tagIdentifier = tag
        leer()
    }

    post("admin/objekte/{site}/kontrollpunkte") { a ->
        a.nurAdmin()
        val o = state.adminObjekte.firstOrNull { it.id == a.zahl("site") } ?: abbrechen(404, "Das Objekt gibt es nicht.")
        val f = a.formular()
        val name = f["name"]?.trim().orEmpty().ifEmpty { abbrechen(422, "Der Name fehlt.") }
        val tag = f["tag_identifier"]?.trim().orEmpty().ifEmpty { abbrechen(422, "Der Chip fehlt.") }
        state.chipFrei(tag, ausser = null)
        val rundgang = f["patrol_id"]?.toIntOrNull()?.let { id ->
            state.adminRundgaenge.firstOrNull { it.id == id && it.siteId == o.id } ?: abbrechen(422, "Der Rundgang gehört nicht zu diesem Objekt.")
        }
        val p = StubAdminPunkt(
            id = maxOf(4999, state.adminPunkte.maxOfOrNull { it.id } ?: 0) + 1, siteId = o.id, name = name,
            tagIdentifier = tag, latitude = f["latitude"]?.toDoubleOrNull(), longitude = f["longitude"]?.toDoubleOrNull(),
            areaTimeAction = f["area_time_action"]?.ifEmpty { null },
        )
        state.adminPunkte += p
        var position = 0
        if (rundgang != null) {
            val liste = state.punkteVon(rundgang.id).toMutableList()
            // Position 1-basiert; ohne (oder zu groß) ans Ende.
            val index = (f["position"]?.toIntOrNull()?.minus(1) ?: liste.size).coerceIn(0, liste.size)
            liste.add(index, StubRundgangPunkt(rundgang.id, p.id, 0, f["mandatory"] == "1", false))
            state.rundgangPunkte.removeIf { it.patrolId == rundgang.id }
            liste.forEachIndexed { i, v -> v.position = i + 1 }
            state.rundgangPunkte += liste
            position = index + 1
        }
        json(mapOf("id" to p.id, "name" to p.name, "position" to position), 201)
    }

    // ----- Rundgänge und ihre Punkte -----
    get("admin/rundgaenge") { a ->
        a.nurAdmin()
        json(mapOf("data" to state.adminRundgaenge.map { r ->
            val o = state.adminObjekte.firstOrNull { it.id == r.siteId }
            mapOf(
                "id" to r.id, "name" to r.name, "site" to o?.name, "customer" to o?.customer,
                "checkpoints" to state.punkteVon(r.id).map { v ->
                    val p = state.adminPunkte.first { it.id == v.checkpointId }
                    mapOf(
                        "id" to p.id, "name" to p.name, "position" to v.position, "mandatory" to v.mandatory,
                        "flexible" to v.flexible, "area_time_action" to p.areaTimeAction, "tag_identifier" to p.tagIdentifier,
                        "latitude" to p.latitude, "longitude" to p.longitude,
                    )
                },
            )
        }))
    }

    patch("admin/rundgaenge/{patrol}/kontrollpunkte/{checkpoint}") { a ->
        a.nurAdmin()
        val v = verknuepfung(a)
        val body = a.json()
        body.text("name")?.let { name ->
            state.adminPunkte.first { it.id == v.checkpointId }.name = name.trim().ifEmpty { abbrechen(422, "Der Name fehlt.") }
        }
        body.get("mandatory")?.takeUnless { it.isJsonNull }?.let { v.mandatory = it.asBoolean }
        body.get("flexible")?.takeUnless { it.isJsonNull }?.let { v.flexible = it.asBoolean }
        leer()
    }

    // Nimmt den Punkt nur aus dem Rundgang; am Objekt bleibt er.
    delete("admin/rundgaenge/{patrol}/kontrollpunkte/{checkpoint}") { a ->
        a.nurAdmin()
        val v = verknuepfung(a)
        state.rundgangPunkte.remove(v)
        state.punkteVon(v.patrolId).forEachIndexed { i, rest -> rest.position = i + 1 }
        leer()
    }

    post("admin/rundgaenge/{patrol}/reihenfolge") { a ->
        a.nurAdmin()
        val r = state.adminRundgaenge.firstOrNull { it.id == a.zahl("patrol") } ?: abbrechen(404, "Den Rundgang gibt es nicht.")
        val ids = a.json().get("reihenfolge")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }
            ?: abbrechen(422, "Die Reihenfolge fehlt.")
        val punkte = state.punkteVon(r.id)
        if (ids.sorted() != punkte.map { it.checkpointId }.sorted()) abbrechen(422, "Die Reihenfolge muss genau die Punkte des Rundgangs nennen.")
        punkte.forEach { v -> v.position = ids.indexOf(v.checkpointId) + 1 }
        leer()
    }
}

private fun Anfrage.nurAdmin() {
    if (!angemeldet.isAdministrator) abbrechen(403, "Nur für Administratoren.")
}

private fun Anfrage.datum(name: String): LocalDate =
    runCatching { LocalDate.parse(query[name]) }.getOrElse { abbrechen(422, "Ungültiges Datum ($name).") }

private fun StubServer.verknuepfung(a: Anfrage): StubRundgangPunkt {
    val patrol = a.zahl("patrol")
    val checkpoint = a.zahl("checkpoint")
    return state.rundgangPunkte.firstOrNull { it.patrolId == patrol && it.checkpointId == checkpoint }
        ?: abbrechen(404, "Der Punkt gehört nicht zu diesem Rundgang.")
}

/** Die Punkte eines Rundgangs in ihrer Reihenfolge. */
private fun StubState.punkteVon(patrolId: Int): List<StubRundgangPunkt> =
    rundgangPunkte.filter { it.patrolId == patrolId }.sortedBy { it.position }

private fun StubState.rundgangNamen(punktId: Int): List<String> =
    rundgangPunkte.filter { it.checkpointId == punktId }.mapNotNull { v -> adminRundgaenge.firstOrNull { it.id == v.patrolId }?.name }

/** Wem ein Chip gehört, wie TagBelegungDto der App. */
private fun StubState.belegung(p: StubAdminPunkt): Map<String, Any?> = mapOf(
    "id" to p.id, "name" to p.name, "site" to adminObjekte.firstOrNull { it.id == p.siteId }?.name,
    "patrols" to rundgangNamen(p.id), "geloescht" to p.geloescht,
)

/** 422, wenn der Chip schon an einem anderen Punkt hängt. */
private fun StubState.chipFrei(tag: String, ausser: Int?) {
    val p = adminPunkte.firstOrNull { it.tagIdentifier.equals(tag, ignoreCase = true) && it.id != ausser } ?: return
    abbrechen(422, "Dieser Chip gehört bereits zum Kontrollpunkt \"${p.name}\".")
}

// Seed-Klassen des Bereichs (Abschnitte admin_objekte, admin_kontrollpunkte, admin_rundgaenge,
// admin_rundgang_punkte, admin_schichten, admin_zuweisungen); jedes Feld mit Vorgabe.

class StubAdminObjekt(val id: Int = 0, val name: String = "", val customer: String? = null)

class StubAdminPunkt(
    val id: Int = 0,
    val siteId: Int = 0,
    var name: String = "",
    var tagIdentifier: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val areaTimeAction: String? = null,
    val geloescht: Boolean = false,
)

class StubAdminRundgang(val id: Int = 0, val siteId: Int = 0, val name: String = "")

/** Ein Punkt in einem Rundgang: Position (ab 1) und die Flags gelten je Rundgang. */
class StubRundgangPunkt(
    val patrolId: Int = 0,
    val checkpointId: Int = 0,
    var position: Int = 0,
    var mandatory: Boolean = true,
    var flexible: Boolean = false,
)

class StubAdminSchicht(
    val id: Int = 0,
    val name: String = "",
    val abbreviation: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
)

class StubAdminZuweisung(val id: Int = 0, val shiftId: Int = 0, val userId: Int = 0, val date: String = "")
