/*
 * Runs a vehicle pickup or return as a four-step Compose flow: it loads the vehicle list (from the
 * server, else from the local cache), then moves through vehicle choice, one camera photo per
 * side, a defect checklist and the odometer reading. Submitting writes a JSON record to the local
 * store's queue, updates the open-vehicle fields in the TokenStore and then starts a sync. A
 * refusal dialog queues a separate "vehicle_refused" record instead. Photos and the target of a
 * running capture use saveable state, and leaving the screen once photos exist asks for
 * confirmation and deletes the files.
 */
package de.allaro.wachdienst.ui.vehicle

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.VehicleDto
import de.allaro.wachdienst.data.model.VehiclesResponse
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.revier.fuerUploadVerkleinern
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.dangerRed
import kotlinx.coroutines.launch
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID

/** Fotoseiten in fester Reihenfolge: Schlüssel und Anzeigename. */
private val SIDES = listOf(
    "front" to "Fahrzeug vorne",
    "rear" to "Fahrzeug hinten",
    "left" to "Linke Seite",
    "right" to "Rechte Seite",
)

/**
 * Checklist titles, which are also the keys of the defects map; submit joins the ticked ones in
 * this order to build the defect note.
 */
private val CHECKS = listOf(
    "Beleuchtung",
    "Reifen und Profil",
    "Scheiben und Spiegel",
    "Karosserie / Lack",
    "Innenraum und Sauberkeit",
    "Verbandkasten und Warndreieck",
    "Betriebsstoffe",
)

/**
 * Schritte innerhalb der Übergabe eines Kraftfahrzeugs.
 */
private enum class Step { VEHICLE, PHOTOS, CONDITION, ODOMETER }

/**
 * Copies the snapshot map into a plain HashMap for saved state and rebuilds a snapshot map on
 * restore; java.io.File is Serializable, so the values can be stored.
 */
private val fotoSaver = Saver<SnapshotStateMap<String, File>, HashMap<String, File>>(
    save = { HashMap(it) },
    restore = { mutableStateMapOf<String, File>().apply { putAll(it) } },
)

/**
 * Fahrzeug Übernahme / Abgabe: Auswahl, vier Rundum-Fotos aus der Kamera,
 * Zustandsprüfung und Kilometerstand.
 */
@Composable
fun VehicleHandoverScreen(
    apiService: ApiService,
    tokenStore: TokenStore,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    isReturn: Boolean,
    shiftAssignmentId: Int?,
    presetVehicleId: Int?,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }

    var vehicles by remember { mutableStateOf<List<VehicleDto>>(emptyList()) }
    // Starts as true, so the spinner shows until the LaunchedEffect below has tried both the
    // server and the cache.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    var selected by remember { mutableStateOf<VehicleDto?>(null) }
    var step by remember { mutableStateOf(Step.VEHICLE) }
    // Begins with isReturn, but the load sets it to true when the server reports an open pickup
    // and no vehicle was preset.
    var rueckgabe by remember { mutableStateOf(isReturn) }

    // Saveable, so a recreated activity (e.g. rotation while the camera is open) keeps the shots
    // and the target of the running capture.
    val photos = rememberSaveable(saver = fotoSaver) { mutableStateMapOf<String, File>() }
    var pendingSide by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingFile by rememberSaveable { mutableStateOf<File?>(null) }

    // Maps a CHECKS title to its ticked state; a missing key counts as not ticked.
    val defects = remember { mutableStateMapOf<String, Boolean>() }
    var defectNote by rememberSaveable { mutableStateOf("") }
    var opsCenterCalled by rememberSaveable { mutableStateOf(false) }

    var odometer by rememberSaveable { mutableStateOf("") }
    var showRefuse by rememberSaveable { mutableStateOf(false) }
    var refuseReason by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var confirmAbort by remember { mutableStateOf(false) }

    // Rufnummer des Lagezentrums aus dem TokenStore.
    val opsPhone = tokenStore.opsCenterPhone
    // Recomputed on every recomposition; if no box is ticked, submit drops the free-text note
    // because the note becomes null.
    val hasDefect = defects.values.any { it }

    // Reads and clears the pending side and file on every result, including a cancel, so a later
    // result can't reuse an old target.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val side = pendingSide
        val file = pendingFile
        pendingSide = null
        pendingFile = null
        if (ok && side != null && file != null) {
            // Direkt nach der Aufnahme verkleinern; ein unlesbares Foto wird verworfen.
            if (file.fuerUploadVerkleinern()) {
                // Storing under the side key replaces an earlier shot of the same side, so there is at
                // most one file per side. The replaced file is deleted.
                photos.put(side, file)?.delete()
            } else {
                file.delete()
            }
        }
    }

    // The timestamp keeps each file name unique, so a retake never overwrites the stored shot
    // before the callback replaces it. Pending side and file must be set before launch, because
    // the result callback reads them. The authority string must match the app's FileProvider
    // declaration.
    fun capture(side: String) {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        val file = File(dir, "kfz-$side-${System.currentTimeMillis()}.jpg")
        pendingSide = side
        pendingFile = file
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraLauncher.launch(uri)
    }

    /** Öffnet den Wähldialog mit der Nummer des Lagezentrums. */
    fun call(number: String?) {
        // A null or blank number returns early and leaves opsCenterCalled unchanged.
        val nummer = number?.takeIf { it.isNotBlank() } ?: return
        opsCenterCalled = true
        // Sets opsCenterCalled before the dial attempt; if startActivity fails, runCatching
        // absorbs the error and the flag stays true.
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nummer"))) }
    }

    /** Verwirft einen begonnenen Vorgang samt aller Aufnahmen. */
    fun leave() {
        // Each delete failure is ignored, so the map is always cleared and onBack always runs.
        photos.values.forEach { runCatching { it.delete() } }
        photos.clear()
        onBack()
    }

    fun submit() {
        // Without a selected vehicle, submit does nothing and saving stays false.
        val fahrzeug = selected ?: return
        saving = true

        // Example: with "Reifen und Profil" and "Betriebsstoffe" ticked and the note "Öl
        // nachgefüllt", the result is "Reifen und Profil, Betriebsstoffe – Öl nachgefüllt", cut to
        // 2000 characters.
        val angekreuzt = CHECKS.filter { defects[it] == true }.joinToString(", ")
        val note = when {
            !hasDefect -> null
            defectNote.isBlank() && angekreuzt.isBlank() -> null
            defectNote.isBlank() -> angekreuzt
            angekreuzt.isBlank() -> defectNote
            else -> "$angekreuzt – $defectNote"
        }?.take(2000)

        // Im Payload stehen nur die Dateipfade der Fotos.
        val fotoPayload = SIDES.mapNotNull { (side, _) ->
            photos[side]?.let { mapOf("side" to side, "path" to it.absolutePath) }
        }

        // The odometer goes out as the typed string, which may be empty. shift_assignment_id is
        // sent as a string here, but as a number in the refusal record.
        val payload = gson.toJson(
            mapOf(
                "client_uuid" to UUID.randomUUID().toString(),
                "type" to if (rueckgabe) "return" else "pickup",
                "shift_assignment_id" to shiftAssignmentId?.toString(),
                "occurred_at" to OffsetDateTime.now().toString(),
                "odometer_km" to odometer,
                "condition_ok" to !hasDefect,
                "defect_note" to note,
                "ops_center_called" to opsCenterCalled,
                "photos" to fotoPayload,
            )
        )
        // The vehicle id goes in as targetId, and the payload itself carries no vehicle id.
        localStore.enqueue("vehicle_handover", 0, payload, targetId = fahrzeug.id)

        // Offenen Wagen im TokenStore nachführen.
        if (rueckgabe) {
            // A return clears all three open-vehicle fields.
            tokenStore.offenesFahrzeugId = null
            tokenStore.offenesFahrzeugKennzeichen = null
            tokenStore.offenesFahrzeugKm = null
        } else {
            tokenStore.offenesFahrzeugId = fahrzeug.id
            tokenStore.offenesFahrzeugKennzeichen = fahrzeug.licensePlate
            // After a pickup, km is null when the odometer field is empty.
            tokenStore.offenesFahrzeugKm = odometer.toIntOrNull()
        }

        // The record is already queued, so a failed sync is ignored and onDone still runs once the
        // attempt ends.
        scope.launch {
            runCatching { syncEngine.sync() }
            saving = false
            onDone()
        }
    }

    fun refuse() {
        // Unlike submit, this always queues a record, even when no vehicle can be named.
        saving = true
        // Ohne Auswahl wird der erste Wagen der Liste gemeldet, sonst 0.
        val fahrzeug = selected ?: vehicles.firstOrNull()
        // If nothing is selected and the list is empty, targetId is 0.
        localStore.enqueue(
            "vehicle_refused",
            0,
            gson.toJson(
                mapOf(
                    "client_uuid" to UUID.randomUUID().toString(),
                    "shift_assignment_id" to shiftAssignmentId,
                    "occurred_at" to OffsetDateTime.now().toString(),
                    "defect_note" to refuseReason,
                    "ops_center_called" to opsCenterCalled,
                )
            ),
            targetId = fahrzeug?.id ?: 0,
        )
        scope.launch {
            runCatching { syncEngine.sync() }
            saving = false
            onDone()
        }
    }

    // Runs once, when the screen enters the composition.
    LaunchedEffect(Unit) {
        // Frisch vom Server, sonst aus dem Cache.
        val frisch = runCatching { apiService.fahrzeuge() }.getOrNull()
        // A successful response with a body is cached under "fahrzeuge". An exception, an error
        // code or a null body falls back to the cached JSON, and a cache that can't be parsed
        // gives null.
        val antwort = frisch?.takeIf { it.isSuccessful }?.body()?.also { dto ->
            localStore.put("fahrzeuge", gson.toJson(dto))
        } ?: localStore.get("fahrzeuge")?.let {
            runCatching { gson.fromJson(it, VehiclesResponse::class.java) }.getOrNull()
        }

        var defaultId = presetVehicleId
        if (antwort != null) {
            vehicles = antwort.data ?: emptyList()
            // Offene Übernahme ohne Vorgabe: dieser Wagen wird zurückgegeben.
            when {
                // An open pickup with no preset forces return mode. If that vehicle isn't in the
                // list, the step stays VEHICLE, but in return mode.
                antwort.openPickup != null && presetVehicleId == null -> {
                    rueckgabe = true
                    val offen = vehicles.firstOrNull { it.id == antwort.openPickup.vehicleId }
                    if (offen != null) {
                        selected = offen
                        step = Step.PHOTOS
                    }
                }
                else -> {
                    // Otherwise the preset id wins; without one, the first planned vehicle is
                    // used. If a match is found, the flow skips straight to the photos.
                    if (defaultId == null) defaultId = vehicles.firstOrNull { it.planned }?.id
                    defaultId?.let { id ->
                        vehicles.firstOrNull { it.id == id }?.let {
                            selected = it
                            step = Step.PHOTOS
                        }
                    }
                }
            }
        } else {
            // A non-null response means the server answered, so its status code is shown. Null
            // means the call threw, so the no-connection text is used.
            frisch?.let { loadError = "Fahrzeuge konnten nicht geladen werden (${it.code()})." }
                ?: run { loadError = "Keine Verbindung - Fahrzeugliste nicht verfügbar." }
        }
        loading = false
    }

    // The system back gesture is only intercepted once at least one photo exists; before that,
    // back leaves normally.
    BackHandler(enabled = photos.isNotEmpty()) { confirmAbort = true }

    Column(Modifier.fillMaxSize()) {
        HandoverHeader(
            title = if (rueckgabe) "FAHRZEUG ABGEBEN" else "FAHRZEUG ÜBERNEHMEN",
            subtitle = selected?.licensePlate,
            onBack = { if (photos.isEmpty()) onBack() else confirmAbort = true },
        )

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accentOrange)
            }
            // Skips the step content while loading; the dialogs below the Column are still
            // composed.
            return@Column
        }

        // The error shows above the step, which stays VEHICLE with an empty list, so refusing is
        // still possible there.
        loadError?.let {
            Text(it, color = dangerRed, modifier = Modifier.padding(20.dp))
        }

        // Steps only move forward; no branch sets an earlier step, so the header's back action
        // leaves the screen.
        when (step) {
            Step.VEHICLE -> VehicleStep(
                vehicles = vehicles,
                onSelect = { selected = it; step = Step.PHOTOS },
                onNoVehicle = { showRefuse = true },
            )

            Step.PHOTOS -> PhotoStep(
                photos = photos,
                onCapture = ::capture,
                onContinue = { step = Step.CONDITION },
            )

            Step.CONDITION -> ConditionStep(
                defects = defects,
                onToggle = { title, on -> defects[title] = on },
                note = defectNote,
                onNote = { defectNote = it },
                hasDefect = hasDefect,
                opsPhone = opsPhone,
                opsCenterCalled = opsCenterCalled,
                onCall = { call(opsPhone) },
                onContinue = { step = Step.ODOMETER },
            )

            Step.ODOMETER -> OdometerStep(
                value = odometer,
                // Nur Ziffern, höchstens sieben Stellen.
                onValue = { odometer = it.filter(Char::isDigit).take(7) },
                lastKnown = selected?.odometerKm,
                isReturn = rueckgabe,
                saving = saving,
                onSubmit = ::submit,
            )
        }
    }

    if (confirmAbort) {
        // Confirming deletes every taken photo through leave before calling onBack.
        AbortDialog(
            photoCount = photos.size,
            onConfirm = { confirmAbort = false; leave() },
            onDismiss = { confirmAbort = false },
        )
    }

    if (showRefuse) {
        // Confirming closes the dialog and then queues the refusal; the entered reason is sent as
        // defect_note.
        RefuseDialog(
            reason = refuseReason,
            onReason = { refuseReason = it },
            opsPhone = opsPhone,
            opsCenterCalled = opsCenterCalled,
            onCall = { call(opsPhone) },
            onConfirm = { showRefuse = false; refuse() },
            onDismiss = { showRefuse = false },
        )
    }
}
