/*
 * Drains the local outbox to the server, one owner at a time, under a mutex so only one pass runs
 * at once. sync asks the store for owners, picks a client through clientFuer (the running login
 * for own or ownerless entries, a cached client built from another worker's transfer token
 * otherwise) and hands each batch to besitzerAbarbeiten. That walks the entries in order, lets
 * send map each kind onto one ApiService call, and turns the HTTP code into Success, Retry or
 * Abgelehnt. letzteMeldung carries the server's error text from merken into that decision, so it
 * only holds meaning right after a call. Outcomes reach the outside through wartendAuf, the events
 * flow and the store's pending count.
 */
package de.allaro.wachdienst.data.sync

import com.google.gson.Gson
import com.google.gson.JsonObject
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.local.OutboxEntry
import de.allaro.wachdienst.data.store.TokenStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Überträgt die Warteschlange an den Server.
 *
 * Ein Eintrag verlässt die Schlange erst, wenn der Server ihn angenommen
 * oder endgültig abgelehnt hat. Einträge anderer Mitarbeiter gehen mit
 * deren Übertragungs-Zugang hinaus; fehlt der, bleiben sie liegen, und
 * [wartendAuf] nennt, auf wen gewartet wird.
 */
class SyncEngine(
    private val apiService: ApiService,
    private val store: LocalStore,
    private val tokenStore: TokenStore,
    /** Baut einen Client mit dem Zugang eines anderen Mitarbeiters. */
    private val clientMitToken: (String) -> ApiService = { apiService },
) {
    // Parses the JSON text of entry payloads and of server error bodies.
    private val gson = Gson()

    // Held for a whole sync pass, network calls included, so a second sync call waits for the
    // first to finish instead of sending the same entries in parallel.
    private val mutex = Mutex()

    // With 8 extra slots, tryEmit does not suspend while a slow collector lags; if the buffer is
    // full, tryEmit returns false and the event is dropped, and with no collector at all the event
    // is lost.
    private val _events = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<SyncEvent> = _events.asSharedFlow()

    /** Auf wen noch Einträge warten; null, wenn auf niemanden. */
    val wartendAuf = MutableStateFlow<String?>(null)

    /** Je fremdem Mitarbeiter ein zwischengespeicherter Übertragungs-Client. */
    private val fremdeClients = ConcurrentHashMap<Int, ApiService>()

    // Returns null when there is no usable access, and sync then names whom it waits for. Owner 0
    // and the signed-in user's own id use apiService, but only while a login token is stored. Any
    // other owner needs a stored transfer token. Example: signed in as 7, owner 12 with a transfer
    // token gets clientMitToken(token).
    private fun clientFuer(ownerId: Int): ApiService? {
        val ich = tokenStore.userId
        if (ownerId == 0 || (ich != null && ownerId == ich)) {
            // Eigene Einträge und solche ohne Besitzer gehen mit der laufenden Anmeldung hinaus.
            return if (tokenStore.token != null) apiService else null
        }
        val token = tokenStore.uebertragungsToken(ownerId) ?: return null
        // The client is built once per owner and reused until it is removed after a 401, after the
        // final logout in besitzerAbarbeiten, or in anmeldungErneuert.
        return fremdeClients.getOrPut(ownerId) { clientMitToken(token) }
    }

    /**
     * Überträgt alles, wofür ein Zugang vorhanden ist, und merkt sich, auf
     * wen gewartet wird. Liefert true, wenn alle Besitzer abgearbeitet sind
     * und keiner eine volle Ladung hatte.
     */
    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        // The result is true only if every owner had a client, no entry needed a retry, and no
        // batch reached LocalStore.GRENZE. False tells the caller another pass has work left.
        mutex.withLock {
            val besitzer = store.owners()
            // No owners means nothing is pending: the counter is refreshed and any waiting name is
            // cleared before returning true.
            if (besitzer.isEmpty()) {
                store.refreshPendingCount()
                wartendAuf.value = null
                return@withLock true
            }

            // ganzLeer turns false when an owner is skipped for lack of access or stops on a
            // retry. volleLadung marks a batch that may have been cut off at the limit.
            var ganzLeer = true
            var volleLadung = false
            // Only the last owner without access is kept; with several such owners, earlier names
            // are overwritten.
            var wartenderName: String? = null

            for (ownerId in besitzer) {
                val ladung = store.pendingFor(ownerId)
                if (ladung.size >= LocalStore.GRENZE) {
                    // Eine volle Ladung: danach kann noch mehr in der Schlange liegen.
                    volleLadung = true
                }

                val client = clientFuer(ownerId)
                if (client == null) {
                    val fremd = ownerId != 0 && ownerId != tokenStore.userId
                    // Fallback chain: the transfer name from the token store, then the name saved
                    // under "outbox:name_<id>"; blank values are skipped. For another worker the
                    // generic phrase follows. Own or ownerless entries use the current user's
                    // name, and failing that "der nächsten Anmeldung". Example: owner 0 with no
                    // token and a blank userName gives "der nächsten Anmeldung".
                    wartenderName = (tokenStore.uebertragungsName(ownerId)
                        ?: store.get("outbox:name_$ownerId"))?.takeIf { it.isNotBlank() }
                        ?: if (fremd) "einem anderen Mitarbeiter" else tokenStore.userName?.takeIf { it.isNotBlank() }
                            ?: "der nächsten Anmeldung"
                    ganzLeer = false
                    // The owner's entries stay untouched; no attempt is counted against them.
                    continue
                }

                // A false result only ends this owner's batch; the loop still goes on to the
                // remaining owners.
                val ok = besitzerAbarbeiten(ownerId, ladung, client)
                if (!ok) {
                    ganzLeer = false
                }
            }

            // Set after the loop, so an owner who had access in this pass clears a name left from
            // an earlier pass.
            wartendAuf.value = wartenderName
            // Refreshed after the deletions and rejections of this pass.
            store.refreshPendingCount()
            ganzLeer && !volleLadung
        }
    }

    /**
     * Meldet den alten Übertragungs-Zugang eines neu angemeldeten Mitarbeiters
     * beim Server ab und verwirft ihn.
     */
    suspend fun anmeldungErneuert(userId: Int) {
        // Does nothing when no transfer token is stored for userId. Otherwise the old token is
        // logged out through a client built just for it, then discarded. The cached client is
        // removed as well, so clientFuer cannot keep sending with it.
        withContext(Dispatchers.IO) {
            val alt = tokenStore.uebertragungsToken(userId) ?: return@withContext
            // A failed logout, for example when offline, is ignored so the token is still
            // discarded locally.
            runCatching { clientMitToken(alt).logout() }
            tokenStore.uebertragungsTokenVerwerfen(userId)
            fremdeClients.remove(userId)
        }
    }

    /**
     * Arbeitet die Einträge eines Besitzers mit dem passenden Client ab.
     * Liefert false, sobald ein Eintrag später erneut versucht werden muss.
     */
    private suspend fun besitzerAbarbeiten(
        ownerId: Int,
        ladung: List<OutboxEntry>,
        client: ApiService,
    ): Boolean {
        // Same owner rule as in clientFuer; only another worker's access is dropped on a 401 or
        // logged out at the end.
        val fremd = ownerId != 0 && ownerId != tokenStore.userId
        // Einträge, die wegen einer Ablehnung zurückgehalten und nicht mehr gesendet werden.
        val zurueckgehalten = mutableSetOf<Long>()

        for (entry in ladung) {
            // ladung is loaded before any rejection, so entries already held back below still
            // appear in it and must be skipped here.
            if (entry.id in zurueckgehalten) continue
            // An exception from send stops this owner's batch after the entry is marked failed,
            // with false as the third argument. The exception can come from a network failure or
            // from a required payload field that is missing or of the wrong type. The attempt
            // limit below is not checked on this path.
            var result = runCatching { send(entry, client) }.getOrElse {
                store.markFailed(entry.id, it.message ?: "Verbindungsfehler", false)
                return false
            }
            // Nach zu vielen Versuchen wird ein Eintrag aufgegeben.
            if (result is SendResult.Retry && entry.attempts + 1 >= HOECHSTZAHL_VERSUCHE) {
                // attempts counts the earlier tries. With HOECHSTZAHL_VERSUCHE at 100, an entry at
                // attempts 99 that gets a Retry is rejected instead of being tried again.
                result = SendResult.Abgelehnt("Nach 100 Versuchen aufgegeben: " + result.reason)
            }
            when (result) {
                is SendResult.Success -> {
                    // Attached files go first, then the entry itself. The completion event is
                    // emitted only after the entry is gone from the store.
                    deleteFiles(entry)
                    store.delete(entry.id)
                    if (entry.kind == "intervention_complete") {
                        _events.tryEmit(SyncEvent.InterventionCompleted(entry.interventionId))
                    }
                }

                is SendResult.Retry -> {
                    // Ein abgelaufener fremder Zugang wird verworfen.
                    if (fremd && result.code == 401) {
                        // Once another worker's token is discarded, clientFuer returns null for
                        // that owner, so the next pass lists them in wartendAuf. A 401 on the
                        // running login only leads to a retry.
                        tokenStore.uebertragungsTokenVerwerfen(ownerId)
                        fremdeClients.remove(ownerId)
                    }
                    // Stopping at the first retry keeps this owner's later entries queued behind
                    // it, in their original order.
                    store.markFailed(entry.id, result.reason)
                    return false
                }

                is SendResult.Abgelehnt -> {
                    // A rejection does not stop the loop; the next entry of the batch is sent.
                    store.reject(entry, result.grund)
                    // Ein abgelehnter Kontrollpunkt hält den Abschluss derselben Runde zurück.
                    if (entry.kind == "patrol_scan") {
                        val runde = runIdAus(entry)
                        // The owner's entries are read again, with 100000 passed as the limit. The
                        // first later patrol_complete with the same targetId is held back. Run ids
                        // must be equal when both are known, and a missing run id on either side
                        // counts as a match. Example: if scan 5 of run 3 is rejected, completion 9
                        // of run 3 is held back, but a completion of run 4 is not.
                        val abschluss = store.pendingFor(ownerId, 100000).firstOrNull {
                            it.id > entry.id && it.targetId == entry.targetId &&
                                it.kind == "patrol_complete" &&
                                it.id !in zurueckgehalten &&
                                (runde == null || runIdAus(it) == null || runIdAus(it) == runde)
                        }
                        if (abschluss != null) {
                            // The completion is added to the set so the loop skips it when it
                            // reaches it in ladung.
                            zurueckgehalten += abschluss.id
                            store.reject(
                                abschluss,
                                "Zurückgehalten: ein Kontrollpunkt dieser Runde wurde abgelehnt " +
                                    "(${result.grund}). Die Runde bleibt offen.",
                            )
                        }
                    }
                    // Eine abgelehnte Ankunft hält Abschluss und Abbruch des Einsatzes zurück.
                    if (entry.kind == "intervention_arrival" && entry.interventionId > 0) {
                        // Unlike the patrol case, every later complete and cancel entry of the
                        // same intervention is held back, not just the first one.
                        val abschluesse = store.pendingFor(ownerId, 100000).filter {
                            it.id > entry.id && it.interventionId == entry.interventionId &&
                                it.id !in zurueckgehalten &&
                                (it.kind == "intervention_complete" || it.kind == "intervention_cancel")
                        }
                        for (abschluss in abschluesse) {
                            zurueckgehalten += abschluss.id
                            store.reject(
                                abschluss,
                                "Zurückgehalten: die Ankunft dieses Einsatzes wurde abgelehnt " +
                                    "(${result.grund}). Ohne sie darf der Abschluss nicht hinaus - " +
                                    "bitte der Leitung melden.",
                            )
                        }
                    }
                }
            }
        }

        // Sind alle Einträge eines fremden Mitarbeiters draußen, wird sein Zugang abgemeldet.
        if (fremd && store.pendingCountFor(ownerId) == 0) {
            // This point is reached only if no entry needed a retry. When nothing is pending for
            // the other worker, their token is logged out, with any failure ignored, and is then
            // discarded along with the cached client.
            runCatching { client.logout() }
            tokenStore.uebertragungsTokenVerwerfen(ownerId)
            fremdeClients.remove(ownerId)
        }
        // True means no entry of this owner needs a retry, even if some were rejected.
        return true
    }

    // The three outcomes of one send. Retry keeps the HTTP code so besitzerAbarbeiten can react to
    // a 401.
    private sealed interface SendResult {
        data object Success : SendResult
        data class Retry(val reason: String, val code: Int = 0) : SendResult
        data class Abgelehnt(val grund: String) : SendResult
    }

    /**
     * Schickt einen Eintrag an den Server und deutet die Antwort.
     */
    private suspend fun send(entry: OutboxEntry, client: ApiService): SendResult {
        // A null payload becomes an empty object. Kinds that read required fields then throw, and
        // that throw is handled in besitzerAbarbeiten.
        val data = entry.payload?.let { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()

        // Each kind maps to exactly one endpoint. An unknown kind is rejected without a network
        // call, so it leaves the queue instead of blocking the entries behind it.
        val response = when (entry.kind) {
            "shift_end" -> client.schichtBeendenMitZeit(
                entry.targetId,
                mapOf("ended_at" to data["ended_at"].asString),
            )

            "vehicle_handover" -> {
                // photos and sides grow together, one side per existing file, so their positions
                // line up. A photo whose file is gone is dropped together with its side.
                val photos = mutableListOf<MultipartBody.Part>()
                val sides = mutableListOf<RequestBody>()
                data.getAsJsonArray("photos")?.forEach { element ->
                    val photo = element.asJsonObject
                    val file = File(photo["path"].asString)
                    if (file.exists()) {
                        photos += MultipartBody.Part.createFormData(
                            "photos[]", file.name,
                            file.asRequestBody("image/jpeg".toMediaTypeOrNull()),
                        )
                        sides += photo["side"].asString.toPlainBody()
                    }
                }
                // Optional fields become null when they are absent or JSON null. Booleans go out
                // as "1" or "0" text parts, and ops_center_called counts as "0" when it is
                // missing.
                client.fahrzeugUebergabe(
                    vehicleId = entry.targetId,
                    type = data["type"].asString.toPlainBody(),
                    shiftAssignmentId = data["shift_assignment_id"]
                        ?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    clientUuid = data["client_uuid"]
                        ?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    occurredAt = data["occurred_at"]
                        ?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    odometerKm = data["odometer_km"].asString.toPlainBody(),
                    conditionOk = (if (data["condition_ok"].asBoolean) "1" else "0").toPlainBody(),
                    defectNote = data["defect_note"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    opsCenterCalled = (if (data["ops_center_called"]?.takeUnless { it.isJsonNull }
                            ?.asBoolean == true) "1" else "0").toPlainBody(),
                    photos = photos,
                    sides = sides,
                )
            }

            "vehicle_refused" -> {
                // Sent as a plain map body. defect_note is required; ops_center_called defaults to
                // false.
                val rumpf = buildMap<String, Any> {
                    put("defect_note", data["defect_note"].asString)
                    data["client_uuid"]?.takeUnless { it.isJsonNull }?.let { put("client_uuid", it.asString) }
                    data["shift_assignment_id"]?.takeUnless { it.isJsonNull }
                        ?.let { put("shift_assignment_id", it.asInt) }
                    data["occurred_at"]?.takeUnless { it.isJsonNull }?.let { put("occurred_at", it.asString) }
                    put("ops_center_called", data["ops_center_called"]?.takeUnless { it.isJsonNull }?.asBoolean ?: false)
                }
                // Ohne Fahrzeug geht die Meldung über eine eigene Strecke.
                if (entry.targetId > 0) client.fahrzeugNichtMoeglich(entry.targetId, rumpf)
                else client.fahrzeugNichtMoeglichOhneFahrzeug(rumpf)
            }

            "site_event" -> {
                // Here photos are plain path strings rather than objects with a path. Files that
                // no longer exist are skipped.
                val photos = data.getAsJsonArray("photos")
                    ?.mapNotNull { File(it.asString).takeIf { f -> f.exists() } }
                    ?.map { MultipartBody.Part.createFormData(
                        "photos[]", it.name, it.asRequestBody("image/jpeg".toMediaTypeOrNull())) }
                    ?: emptyList()
                // Returns null for a field that is absent or JSON null, so it becomes an omitted
                // part.
                fun feld(name: String) =
                    data[name]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody()
                client.createEvent(
                    clientUuid = feld("client_uuid"),
                    // Ohne Artauswahl geht "0" hinaus.
                    eventTypeId = feld("event_type_id") ?: "0".toPlainBody(),
                    siteId = feld("site_id"),
                    checkpointId = feld("checkpoint_id"),
                    description = feld("description"),
                    quantity = feld("quantity"),
                    occurredAt = feld("occurred_at"),
                    device = feld("device"),
                    latitude = feld("latitude"),
                    longitude = feld("longitude"),
                    accuracyMeters = feld("accuracy_meters"),
                    photos = photos,
                )
            }

            "intervention_arrival" -> client
                .interventionAnkunft(entry.interventionId, buildMap {
                    // Without arrived_at, an empty map is sent.
                    data["arrived_at"]?.takeUnless { it.isJsonNull }
                        ?.let { put("arrived_at", it.asString) }
                })

            "intervention_finding" -> {
                val photos = data.getAsJsonArray("photos")
                    ?.mapNotNull { File(it.asString).takeIf { f -> f.exists() } }
                    ?.map {
                        MultipartBody.Part.createFormData(
                            "photos[]", it.name, it.asRequestBody("image/jpeg".toMediaTypeOrNull()),
                        )
                    } ?: emptyList()
                client.interventionFeststellung(
                    interventionId = entry.interventionId,
                    clientUuid = data["client_uuid"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    finding = data["finding"].asString.toPlainBody(),
                    note = data["note"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    occurredAt = data["occurred_at"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    photos = photos,
                )
            }

            "psa_check" -> client.psaBestaetigen(entry.targetId, buildMap {
                data["occurred_at"]?.takeUnless { it.isJsonNull }?.let { put("occurred_at", it.asString) }
            })

            "patrol_abort" -> {
                // A run_id selects the run-specific endpoint; without one, the call goes to the
                // patrol-level endpoint for targetId. Pause, resume and complete below follow the
                // same rule.
                val body = buildMap {
                    put("ended_at", data["ended_at"].asString)
                    data["reason"]?.takeUnless { it.isJsonNull }?.let { put("reason", it.asString) }
                }
                val run = data["run_id"]?.takeUnless { it.isJsonNull }?.asInt
                if (run != null) client.abortPatrolRun(run, body)
                else client.abortPatrolForPatrol(entry.targetId, body)
            }

            "patrol_pause" -> {
                val body = mapOf("paused_at" to data["paused_at"].asString)
                val run = data["run_id"]?.takeUnless { it.isJsonNull }?.asInt
                if (run != null) client.pausePatrolRun(run, body)
                else client.pausePatrol(entry.targetId, body)
            }

            "patrol_resume" -> {
                val body = mapOf("resumed_at" to data["resumed_at"].asString)
                val run = data["run_id"]?.takeUnless { it.isJsonNull }?.asInt
                if (run != null) client.resumePatrolRun(run, body)
                else client.resumePatrol(entry.targetId, body)
            }

            "patrol_complete" -> {
                val body = mapOf("ended_at" to data["ended_at"].asString)
                val run = data["run_id"]?.takeUnless { it.isJsonNull }?.asInt
                if (run != null) client.completePatrolRunMitZeit(run, body)
                else client.completePatrolForPatrol(entry.targetId, body)
            }

            "patrol_scan" -> client.scanCheckpointForPatrol(entry.targetId, buildMap {
                // checkpoint_id and scanned_at are required; all other keys are added only when
                // present and not JSON null.
                put("checkpoint_id", data["checkpoint_id"].asInt)
                put("scanned_at", data["scanned_at"].asString)
                data["started_at"]?.takeUnless { it.isJsonNull }?.let { put("started_at", it.asString) }
                data["shift_assignment_id"]?.takeUnless { it.isJsonNull }
                    ?.let { put("shift_assignment_id", it.asInt) }
                data["latitude"]?.takeUnless { it.isJsonNull }?.let { put("latitude", it.asDouble) }
                data["longitude"]?.takeUnless { it.isJsonNull }?.let { put("longitude", it.asDouble) }
                data["device"]?.takeUnless { it.isJsonNull }?.let { put("device", it.asString) }
                data["dwell_seconds"]?.takeUnless { it.isJsonNull }?.let { put("dwell_seconds", it.asInt) }
                // Ein Notfall-Punkt bringt seinen Ausnahmegrund mit.
                if (data["emergency"]?.let { !it.isJsonNull && it.asBoolean } == true) {
                    put("emergency", true)
                    put("emergency_reason", data["emergency_reason"]?.takeUnless { it.isJsonNull }?.asString ?: "")
                }
            })

            "patrol_track" -> {
                // points is required. Each point needs latitude, longitude and recorded_at, and
                // accuracy_meters is optional.
                val points = data.getAsJsonArray("points").map { element ->
                    val point = element.asJsonObject
                    buildMap<String, Any> {
                        put("latitude", point["latitude"].asDouble)
                        put("longitude", point["longitude"].asDouble)
                        put("recorded_at", point["recorded_at"].asString)
                        point["accuracy_meters"]?.takeUnless { it.isJsonNull }
                            ?.let { put("accuracy_meters", it.asInt) }
                    }
                }
                client.sendePatrolSpur(entry.targetId, mapOf("points" to points))
            }

            "intervention_complete" -> {
                // The signature part is added only when filePath names an existing file. It is
                // sent as image/png.
                val signature = entry.filePath?.let { File(it) }
                    ?.takeIf { it.exists() }
                    ?.let {
                        MultipartBody.Part.createFormData(
                            "signature", it.name, it.asRequestBody("image/png".toMediaTypeOrNull()),
                        )
                    }
                // Arguments are positional; the null ones go out empty.
                client.completeIntervention(
                    entry.interventionId,
                    data["finding"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    null,
                    null,
                    null,
                    data["departed_at"]?.takeUnless { it.isJsonNull }?.asString?.toPlainBody(),
                    null,
                    signature,
                )
            }

            "intervention_cancel" -> client.interventionAbbrechen(entry.interventionId, buildMap {
                put("reason", data["reason"].asString)
                data["cancelled_at"]?.takeUnless { it.isJsonNull }?.let { put("cancelled_at", it.asString) }
            })

            else -> return SendResult.Abgelehnt(
                "Diese App-Fassung kennt den Vorgang \"${entry.kind}\" nicht.",
            )
        }

        // merken stores the server's error text as a side effect, and the branches below read it
        // through letzteMeldung.
        val code = response.merken()
        // Branch order matters. 2xx and 409 count as success. 403 retries, using the server text
        // when there is one. 401, 408, 423, 429 and any code outside 400..499 retry with a generic
        // text. Other 4xx codes are rejected. Examples: 503 gives Retry("Server antwortete mit
        // 503"); 422 with body {"message":"x"} gives Abgelehnt("x"); 422 without usable text gives
        // grundZu(422).
        return when {
            code in 200..299 -> SendResult.Success
            // 409 gilt als bereits angenommen.
            code == 409 -> SendResult.Success
            code == 403 -> SendResult.Retry(
                letzteMeldung ?: "Zugang entzogen - bitte bei der Einsatzleitung melden.",
                code,
            )
            code in listOf(401, 408, 423, 429) || code !in 400..499 -> SendResult.Retry(
                "Server antwortete mit $code",
                code,
            )
            // 410: der Vorgang ist geschlossen, ein erneuter Versuch bringt nichts.
            code == 410 -> SendResult.Abgelehnt(
                letzteMeldung ?: "Der Vorgang ist inzwischen geschlossen.",
            )
            else -> SendResult.Abgelehnt(letzteMeldung ?: grundZu(code))
        }
    }

    /** Die gemerkte Meldung zum jeweils letzten Server-Aufruf. */
    private var letzteMeldung: String? = null

    // Success clears the stored message. On failure the error body is read once. A JSON "message"
    // is preferred; otherwise, including for JSON without that key, the raw body goes through
    // nurKlartext. Any exception leaves null. Returns the HTTP code.
    private fun <T> Response<T>.merken(): Int {
        letzteMeldung = if (isSuccessful) {
            null
        } else {
            runCatching {
                errorBody()?.string()?.let { rumpf ->
                    runCatching { gson.fromJson(rumpf, JsonObject::class.java)?.get("message")?.asString }
                        .getOrNull() ?: rumpf.nurKlartext()
                }
            }.getOrNull()
        }
        return code()
    }

    /**
     * Nimmt einen Fehlertext nur, wenn er nach Klartext aussieht (kein HTML),
     * gekürzt auf 300 Zeichen.
     */
    private fun String.nurKlartext(): String? {
        // Example: "  <html>…" gives null, and a 500-character text gives its first 300
        // characters.
        val text = trim()
        return text.takeIf { it.isNotEmpty() && !it.startsWith("<") }?.take(300)
    }

    // Fallback texts, used only when the server sent no usable message.
    private fun grundZu(code: Int): String = when (code) {
        403 -> "Keine Berechtigung mehr für diesen Vorgang (403)."
        404 -> "Ziel existiert nicht mehr (404)."
        413 -> "Die Aufnahmen waren dem Server zusammen zu groß (413)."
        422 -> "Vom Server abgelehnt (422) - meist Reihenfolge oder Mindestaufenthalt."
        else -> "Vom Server abgelehnt ($code)."
    }

    // Wraps a value as a text/plain multipart part.
    private fun String.toPlainBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Liest die run_id aus dem Inhalt eines Eintrags; null, wenn sie fehlt
     * oder nicht lesbar ist.
     */
    private fun runIdAus(entry: OutboxEntry): Int? {
        // A missing payload, unparseable JSON or a non-integer run_id all give null. The patrol
        // check above treats that null as a match.
        val text = entry.payload ?: return null
        val payload = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
            ?: return null
        return payload["run_id"]?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
    }

    // Runs only after acceptance, because the files are the only copy of the uploads. Each
    // deletion fails on its own without stopping the others.
    private fun deleteFiles(entry: OutboxEntry) {
        // Wird erst aufgerufen, wenn der Server den Eintrag angenommen hat.
        entry.filePath?.let { runCatching { File(it).delete() } }
        entry.payload?.let { raw ->
            runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                ?.getAsJsonArray("photos")
                ?.forEach { element ->
                    val path = runCatching {
                        // Photo entries can be objects with a path, as for vehicle handovers, or
                        // plain path strings, as for events and findings.
                        if (element.isJsonObject) element.asJsonObject["path"].asString
                        else element.asString
                    }.getOrNull()
                    if (path != null) runCatching { File(path).delete() }
                }
        }
    }

    companion object {
        const val SCHLUESSEL_BESITZER = "outbox:besitzer_id"
        const val SCHLUESSEL_BESITZER_NAME = "outbox:besitzer"

        /** Nach so vielen Versuchen wird ein Eintrag aufgegeben. */
        const val HOECHSTZAHL_VERSUCHE = 100
    }
}
