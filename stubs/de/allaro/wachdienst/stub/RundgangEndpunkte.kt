// Stand-in-Backend (siehe StubServer.kt), Bereich Rundgang: Rundgänge mit ihren Kontrollpunkten
// (Abschnitt "rundgaenge" in seed.json), Durchgänge mit Scans, Pause, Abbruch, Abschluss und die
// Chip-Zuordnung. Regeln: Reihenfolge (advanced_order), Mindestaufenthalt (min_dwell_seconds, seit
// dem vorigen Scan bzw. dem Start), Wiederholung → 409, geschlossener Durchgang → 410, Mindestdauer
// (block_completion_before_min) und fehlende Pflichtpunkte → 422. Ein Notfall-Scan mit Grund ist
// von Reihenfolge und Mindestaufenthalt ausgenommen, ein flexibler Punkt von der Reihenfolge. Dazu die
// Dokumente und Pläne der Objekte als kleine Dateien (Abschnitt "dokumente").
package de.allaro.wachdienst.stub

import com.google.gson.JsonObject
import java.time.Duration
import java.time.OffsetDateTime

fun StubServer.rundgangEndpunkte() {
    get("rundgaenge/{patrol}") { a -> json(state.rundgangDetail(rundgang(a), a.angemeldet.id)) }

    post("rundgaenge/{patrol}/start") { a ->
        val r = rundgang(a)
        if (state.offenerDurchgang(r.id, a.angemeldet.id) != null) abbrechen(409, "Dieser Rundgang läuft bereits.")
        val body = a.json()
        val d = state.durchgangEroeffnen(r.id, a.angemeldet.id, body.zahl("shift_assignment_id"),
            body.text("started_at") ?: OffsetDateTime.now().toString())
        json(mapOf("id" to d.id, "started_at" to d.startedAt), 201)
    }

    // Findet den offenen Durchgang oder eröffnet ihn (ein offline begonnener Lauf bringt started_at mit).
    post("rundgaenge/{patrol}/scans") { a ->
        val r = rundgang(a)
        val body = a.json()
        val d = state.offenerDurchgang(r.id, a.angemeldet.id) ?: state.durchgangEroeffnen(r.id, a.angemeldet.id,
            body.zahl("shift_assignment_id"), body.text("started_at") ?: body.text("scanned_at") ?: OffsetDateTime.now().toString())
        scannen(r, d, body)
    }
    post("durchgaenge/{patrolRun}/scans") { a ->
        val d = durchgang(a)
        scannen(state.rundgaenge.first { it.id == d.patrolId }, d, a.json())
    }

    for ((pfad, wirkung) in listOf<Pair<String, (StubDurchgang, JsonObject) -> Antwort>>(
        "pause" to { d, body ->
            if (d.pausedAt != null) abbrechen(409, "Der Durchgang ist schon pausiert.")
            d.pausedAt = body.text("paused_at") ?: OffsetDateTime.now().toString()
            leer()
        },
        "fortsetzen" to { d, body ->
            val seit = d.pausedAt ?: abbrechen(409, "Der Durchgang ist nicht pausiert.")
            d.pausedSeconds += sekunden(seit, body.text("resumed_at") ?: OffsetDateTime.now().toString())
            d.pausedAt = null
            leer()
        },
        "abbrechen" to { d, body ->
            d.status = "aborted"
            d.endedAt = body.text("ended_at") ?: OffsetDateTime.now().toString()
            d.reason = body.text("reason")
            leer()
        },
        "abschliessen" to { d, body -> abschliessen(d, body) },
    )) {
        post("rundgaenge/{patrol}/$pfad") { a ->
            val r = rundgang(a)
            val d = state.offenerDurchgang(r.id, a.angemeldet.id) ?: abbrechen(410, "Kein offener Durchgang für diesen Rundgang.")
            wirkung(d, a.json())
        }
        post("durchgaenge/{patrolRun}/$pfad") { a ->
            val d = durchgang(a)
            if (d.status != "open") abbrechen(410, "Dieser Durchgang ist bereits beendet.")
            wirkung(d, a.json())
        }
    }

    // Dokumente des Objekts und Pläne: kleine Dateien aus dem Abschnitt "dokumente".
    for ((art, pfad) in listOf("alarmplan" to "objekte/{site}/alarmplan", "dienstanweisung" to "objekte/{site}/dienstanweisung",
        "mobile_dienstanweisung" to "objekte/{site}/mobile-dienstanweisung", "dienstanweisung_allgemein" to "dienstanweisung-allgemein")) {
        get(pfad) { a -> datei(state.dokumente.firstOrNull { it.art == art && (art == "dienstanweisung_allgemein" || it.siteId == a.zahl("site")) }) }
    }
    get("objekte/{site}/plaene/{plan}") { a ->
        datei(state.dokumente.firstOrNull { it.art == "plan" && it.siteId == a.zahl("site") && it.planId == a.zahl("plan") })
    }

    post("rundgaenge/{patrol}/kontrollpunkte/{checkpoint}/tag-zuordnen") { a ->
        val r = rundgang(a)
        val cp = r.checkpoints.firstOrNull { it.id == a.zahl("checkpoint") } ?: abbrechen(404, "Kontrollpunkt nicht gefunden.")
        val tag = a.formular()["tag_identifier"]?.trim().orEmpty()
        if (tag.isEmpty()) abbrechen(422, "Die Chip-Kennung fehlt.")
        state.rundgaenge.flatMap { it.checkpoints }.firstOrNull { it !== cp && it.tagIdentifier.equals(tag, ignoreCase = true) }
            ?.let { abbrechen(422, "Dieser Chip ist schon dem Punkt „${it.name}“ zugeordnet.") }
        cp.tagIdentifier = tag
        leer()
    }
}

private val DOKUMENTARTEN = listOf("alarmplan" to "Alarmplan", "dienstanweisung" to "Dienstanweisung",
    "mobile_dienstanweisung" to "Mobile Dienstanweisung", "dienstanweisung_allgemein" to "Allgemeine Dienstanweisung")

private fun datei(d: StubDokument?): Antwort {
    d ?: abbrechen(404, "Die Datei ist nicht hinterlegt.")
    val typ = if (d.name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "image/png"
    return Antwort(200, d.inhalt.toByteArray(), typ)
}

private fun StubServer.rundgang(a: Anfrage): StubRundgang =
    state.rundgaenge.firstOrNull { it.id == a.zahl("patrol") } ?: abbrechen(404, "Rundgang nicht gefunden.")

private fun StubServer.durchgang(a: Anfrage): StubDurchgang =
    state.durchgaenge.firstOrNull { it.id == a.zahl("patrolRun") && it.benutzerId == a.angemeldet.id }
        ?: abbrechen(404, "Durchgang nicht gefunden.")

private fun sekunden(von: String, bis: String): Int =
    Duration.between(OffsetDateTime.parse(von), OffsetDateTime.parse(bis)).seconds.toInt()

private fun StubServer.scannen(r: StubRundgang, d: StubDurchgang, body: JsonObject): Antwort {
    if (d.status != "open") abbrechen(410, "Dieser Durchgang ist bereits beendet.")
    val cp = r.checkpoints.firstOrNull { it.id == body.zahl("checkpoint_id") }
        ?: abbrechen(422, "Der Kontrollpunkt gehört nicht zu diesem Rundgang.")
    val zeit = body.text("scanned_at") ?: abbrechen(422, "Die Scanzeit fehlt.")
    if (d.scans.any { it.checkpointId == cp.id }) abbrechen(409, "„${cp.name}“ ist in diesem Durchgang schon erfasst.")
    val notfall = body.get("emergency")?.takeUnless { it.isJsonNull }?.asBoolean == true
    if (notfall && body.text("emergency_reason").isNullOrBlank()) abbrechen(422, "Für einen Notfall-Punkt ist ein Grund nötig.")
    if (!notfall) {
        if (r.advancedOrder && !cp.flexible) {
            r.checkpoints.filter { it.mandatory && !it.flexible && it.position < cp.position && d.scans.none { s -> s.checkpointId == it.id } }
                .minByOrNull { it.position }
                ?.let { abbrechen(422, "Reihenfolge nicht eingehalten: zuerst „${it.name}“ erfassen.") }
        }
        val mindestens = cp.minDwellSeconds
        if (mindestens != null) {
            val seit = sekunden(d.scans.lastOrNull()?.scannedAt ?: d.startedAt, zeit)
            if (seit < mindestens) abbrechen(422, "Mindestaufenthalt nicht erreicht: noch ${mindestens - seit} s bis „${cp.name}“.")
        }
    }
    val scan = StubScan(state.naechsteDurchgangsId(), cp.id, zeit, notfall, body.text("emergency_reason"),
        body.get("latitude")?.takeUnless { it.isJsonNull }?.asDouble, body.get("longitude")?.takeUnless { it.isJsonNull }?.asDouble)
    d.scans += scan
    return json(mapOf("id" to scan.id, "checkpoint_id" to cp.id, "scanned_at" to zeit, "distance_meters" to null, "warning" to null), 201)
}

private fun StubServer.abschliessen(d: StubDurchgang, body: JsonObject): Antwort {
    val r = state.rundgaenge.first { it.id == d.patrolId }
    val ende = body.text("ended_at") ?: OffsetDateTime.now().toString()
    val fehlend = r.checkpoints.filter { it.mandatory && d.scans.none { s -> s.checkpointId == it.id } }
    if (fehlend.isNotEmpty()) abbrechen(422, "Pflichtpunkte fehlen: " + fehlend.joinToString { it.name } + ".")
    val mindestDauer = r.minDurationMinutes
    if (r.blockCompletionBeforeMin && mindestDauer != null && sekunden(d.startedAt, ende) - d.pausedSeconds < mindestDauer * 60) {
        abbrechen(422, "Die Mindestdauer von $mindestDauer Minuten ist noch nicht erreicht.")
    }
    d.status = "completed"
    d.endedAt = ende
    return json(mapOf("id" to d.id, "ended_at" to ende, "warning" to null))
}

fun StubState.offenerDurchgang(patrolId: Int, benutzerId: Int): StubDurchgang? =
    durchgaenge.lastOrNull { it.patrolId == patrolId && it.benutzerId == benutzerId && it.status == "open" }

fun StubState.durchgangEroeffnen(patrolId: Int, benutzerId: Int, einteilung: Int?, beginn: String): StubDurchgang =
    StubDurchgang(naechsteDurchgangsId(), patrolId, benutzerId, einteilung, beginn).also { durchgaenge += it }

fun StubState.naechsteDurchgangsId(): Int = 500 + durchgaenge.size + durchgaenge.sumOf { it.scans.size }

/** Der Rundgang als PatrolDetailDto-JSON der App, mit dem offenen Durchgang des Benutzers. */
fun StubState.rundgangDetail(r: StubRundgang, benutzerId: Int): Map<String, Any?> {
    val d = offenerDurchgang(r.id, benutzerId)
    return mapOf(
        "id" to r.id, "name" to r.name, "description" to r.description, "site_id" to r.siteId,
        "is_alarm_object" to r.isAlarmObject, "key_number" to r.keyNumber, "customer_name" to r.customerName,
        "customer_address" to r.customerAddress, "advanced_order" to r.advancedOrder, "checkpoints" to r.checkpoints,
        "open_run_id" to d?.id, "scanned_checkpoint_ids" to d?.scans.orEmpty().map { it.checkpointId },
        "checkpoint_scans" to d?.scans.orEmpty().map { mapOf("checkpoint_id" to it.checkpointId, "scanned_at" to it.scannedAt) },
        "min_duration_minutes" to r.minDurationMinutes, "max_duration_minutes" to r.maxDurationMinutes,
        "block_completion_before_min" to r.blockCompletionBeforeMin, "run_started_at" to d?.startedAt,
        "runs_done" to durchgaenge.count { it.patrolId == r.id && it.benutzerId == benutzerId && it.status == "completed" },
        "runs_required" to r.runsRequired, "run_paused" to (d?.pausedAt != null),
        "run_paused_seconds" to (d?.pausedSeconds ?: 0), "run_paused_at" to d?.pausedAt,
        "site_address" to r.siteAddress, "object_number" to r.objectNumber, "ema_code" to r.emaCode,
        "nsl_name" to r.nslName, "nsl_phone" to r.nslPhone, "contact_persons" to r.contactPersons, "plaene" to r.plaene,
        "documents" to DOKUMENTARTEN.map { (art, label) ->
            val datei = dokumente.firstOrNull { it.art == art && (art == "dienstanweisung_allgemein" || it.siteId == r.siteId) }
            mapOf("kind" to art, "label" to label, "name" to (datei?.name ?: "$label.pdf"), "available" to (datei != null))
        },
    )
}

class StubRundgang(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    val siteId: Int? = null,
    val isAlarmObject: Boolean = false,
    val keyNumber: String? = null,
    val customerName: String? = null,
    val customerAddress: String? = null,
    val advancedOrder: Boolean = false,
    val minDurationMinutes: Int? = null,
    val maxDurationMinutes: Int? = null,
    val blockCompletionBeforeMin: Boolean = false,
    val runsRequired: Int = 1,
    val checkpoints: MutableList<StubKontrollpunkt> = mutableListOf(),
    val siteAddress: String? = null,
    val objectNumber: String? = null,
    val emaCode: String? = null,
    val nslName: String? = null,
    val nslPhone: String? = null,
    val contactPersons: List<Map<String, String?>> = emptyList(),
    val plaene: List<Map<String, Any?>> = emptyList(),
)

/** Eine kleine Datei: Dokument eines Objekts (art wie PatrolDocumentDto.kind) oder Plan (art "plan"). */
class StubDokument(val siteId: Int? = null, val art: String = "", val planId: Int? = null, val name: String = "", val inhalt: String = "")

class StubKontrollpunkt(
    val id: Int = 0,
    val name: String = "",
    val position: Int = 0,
    val mandatory: Boolean = true,
    val flexible: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    var tagIdentifier: String? = null,
    val radiusMeters: Int? = null,
    val minDwellSeconds: Int? = null,
    val autoLogout: Boolean = false,
)

class StubDurchgang(
    val id: Int = 0,
    val patrolId: Int = 0,
    val benutzerId: Int = 0,
    val shiftAssignmentId: Int? = null,
    val startedAt: String = "",
    var status: String = "open",
    var endedAt: String? = null,
    var reason: String? = null,
    var pausedAt: String? = null,
    var pausedSeconds: Int = 0,
    val scans: MutableList<StubScan> = mutableListOf(),
)

class StubScan(
    val id: Int,
    val checkpointId: Int,
    val scannedAt: String,
    val emergency: Boolean,
    val emergencyReason: String?,
    val latitude: Double?,
    val longitude: Double?,
)
