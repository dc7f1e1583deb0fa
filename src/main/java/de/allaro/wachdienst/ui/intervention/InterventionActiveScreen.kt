package de.allaro.wachdienst.ui.intervention

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonParser
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.local.OutboxEntry
import de.allaro.wachdienst.data.model.FindingGroupDto
import de.allaro.wachdienst.data.model.InterventionCatalogsDto
import de.allaro.wachdienst.data.model.InterventionDetailDto
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.data.sync.SyncEvent
import de.allaro.wachdienst.ui.revier.fuerUploadVerkleinern
import de.allaro.wachdienst.ui.theme.WachdienstEingabeDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Der laufende Einsatz: Ankunft, Feststellungen (mit Notiz und Fotos), Abschluss mit
 * Unterschrift oder Abbruch. Jeder Schritt geht über die Warteschlange an den Server; was noch
 * nicht übertragen ist, wird aus ihr angezeigt, die letzte Serverfassung aus dem Cache.
 */
@Composable
fun InterventionActiveScreen(
    apiService: ApiService,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    interventionId: Int,
    onZumDashboard: () -> Unit,
) {
    val context = LocalContext.current
    val gson = remember { Gson() }
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<InterventionDetailDto?>(null) }
    var findingGroups by remember { mutableStateOf<List<FindingGroupDto>>(emptyList()) }
    var offen by remember { mutableStateOf<List<OutboxEntry>>(emptyList()) }
    var abgewiesen by remember { mutableStateOf(0) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var overlay by remember { mutableStateOf(Overlay.NONE) }
    var abschlussUm by remember { mutableStateOf<String?>(null) }
    var abbrechenOffen by remember { mutableStateOf(false) }
    var abbruchGrund by remember { mutableStateOf("") }

    // Serverfassung (sonst die zwischengespeicherte) und der Stand der Warteschlange.
    suspend fun neuLaden() {
        try {
            val antwort = apiService.intervention(interventionId)
            val body = antwort.body()
            // A successful answer always replaces the shown copy and the cache. A failed answer
            // falls back to the cache only while nothing is shown yet, so older cached data never
            // overwrites a server copy already on screen.
            if (antwort.isSuccessful && body != null) {
                detail = body
                localStore.cacheIntervention(interventionId, gson.toJson(body))
            } else if (detail == null) {
                detail = localStore.cachedIntervention(interventionId)
                    ?.let { gson.fromJson(it, InterventionDetailDto::class.java) }
                // The error text is set only when neither the server nor the cache yields a copy.
                if (detail == null) fehler = "Einsatz konnte nicht geladen werden (${antwort.code()})."
            }
        } catch (e: Exception) {
            if (detail == null) {
                detail = localStore.cachedIntervention(interventionId)
                    ?.let { gson.fromJson(it, InterventionDetailDto::class.java) }
                if (detail == null) fehler = "Keine Verbindung zum Server."
            }
        }
        // The queue state is read after every load, whether or not the server was reached.
        offen = localStore.pendingForIntervention(interventionId)
        abgewiesen = localStore.rejectedForIntervention(interventionId)
    }

    LaunchedEffect(interventionId) {
        neuLaden()
        // Die Feststellungsgruppen hängen vom Alarmgrund ab; offline aus der Ablage.
        val grund = detail?.alarmReason ?: return@LaunchedEffect
        try {
            val kataloge = apiService.interventionCatalogs(grund)
            // Only a thrown exception falls back to the stored catalog; an unsuccessful answer
            // leaves the list as it is.
            if (kataloge.isSuccessful) {
                findingGroups = kataloge.body()?.findingGroups.orEmpty()
                // Catalogs are stored per alarm reason, so a different reason never reads another
                // reason's groups.
                localStore.put("einsatzkataloge:$grund", gson.toJson(kataloge.body()))
            }
        } catch (_: Exception) {
            findingGroups = localStore.get("einsatzkataloge:$grund")
                ?.let { gson.fromJson(it, InterventionCatalogsDto::class.java)?.findingGroups }.orEmpty()
        }
    }
    // Was die Warteschlange (auch im Hintergrund) überträgt, ändert die Anzeige.
    LaunchedEffect(Unit) {
        // The emitted count itself is ignored; each emission just triggers a fresh read of this
        // intervention's pending and rejected entries.
        localStore.pendingCount.collect {
            offen = localStore.pendingForIntervention(interventionId)
            abgewiesen = localStore.rejectedForIntervention(interventionId)
        }
    }
    LaunchedEffect(Unit) {
        // Only completion events for this intervention reload the server copy.
        syncEngine.events.collect { if (it is SyncEvent.InterventionCompleted && it.interventionId == interventionId) neuLaden() }
    }

    /** Stellt einen Schritt in die Warteschlange und versucht gleich, ihn zu senden. */
    fun senden(kind: String, daten: Map<String, Any?>, datei: String? = null) {
        // The step is stored before any network call, so it survives a failed send or a closed
        // app.
        localStore.enqueue(kind, interventionId, gson.toJson(daten), filePath = datei)
        // The pending list is updated right away, so the screen shows the queued step before any
        // send finishes.
        offen = localStore.pendingForIntervention(interventionId)
        scope.launch {
            // A failed sync must not stop the reload below, which picks up whatever the server
            // accepted.
            runCatching { syncEngine.sync() }
            neuLaden()
        }
    }

    // Back only closes an open overlay; with no overlay the normal back handling applies.
    BackHandler(enabled = overlay != Overlay.NONE) { overlay = Overlay.NONE }

    val d = detail
    // Nothing below is shown until a server or cached copy exists.
    if (d == null) {
        Column(Modifier.fillMaxSize().background(bgDark).padding(24.dp)) {
            Text(fehler ?: "Einsatz wird geladen …", color = textMuted)
        }
        return
    }

    if (overlay == Overlay.FINDING) {
        FeststellungOverlay(findingGroups, onAbbrechen = { overlay = Overlay.NONE }) { key, notiz, fotos ->
            overlay = Overlay.NONE
            // Each saved finding gets a fresh client_uuid. A blank note is sent as null, and
            // photos go as file paths.
            senden(
                OutboxEntry.KIND_FINDING,
                mapOf(
                    "client_uuid" to UUID.randomUUID().toString(), "finding" to key,
                    "note" to notiz.trim().ifBlank { null }, "occurred_at" to OffsetDateTime.now().toString(),
                    "photos" to fotos.map { it.path },
                ),
            )
        }
        return
    }

    if (overlay == Overlay.SIGNATURE) {
        UnterschriftOverlay(onAbbrechen = { overlay = Overlay.NONE }) { bild ->
            val datei = File(File(context.filesDir, "photos").apply { mkdirs() }, "unterschrift-$interventionId-${System.currentTimeMillis()}.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val jetzt = OffsetDateTime.now().toString()
            // This local time keeps the departure known after the entry has left the queue but
            // before the reloaded server copy shows it.
            abschlussUm = jetzt
            overlay = Overlay.NONE
            senden(OutboxEntry.KIND_COMPLETE, mapOf("departed_at" to jetzt), datei.path)
        }
        return
    }

    // Uses the first pending entry of that kind. A missing field, a JSON null or an unreadable
    // payload all give null.
    fun ausOffen(kind: String, feld: String): String? = offen.firstOrNull { it.kind == kind }?.payload
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject[feld]?.takeUnless { f -> f.isJsonNull }?.asString }.getOrNull() }

    // Precedence for each time is the server copy, then the pending queue entry, then the locally
    // kept completion time.
    val zeiten = CompletionTimes(
        alarmAt = d.alarmReceivedAt,
        arrivedAt = d.arrivedAt ?: ausOffen(OutboxEntry.KIND_ARRIVAL, "arrived_at"),
        departedAt = d.departedAt ?: ausOffen(OutboxEntry.KIND_COMPLETE, "departed_at") ?: abschlussUm,
        abgebrochen = d.cancelledAt != null,
    )
    // A departure or a cancellation both close the intervention, and either one removes the step
    // buttons.
    val geschlossen = zeiten.departedAt != null || zeiten.abgebrochen
    // Any rejected entry for this intervention, of any kind, outranks a pending completion.
    val zustand = when {
        abgewiesen > 0 -> AbschlussZustand.ABGEWIESEN
        offen.any { it.kind == OutboxEntry.KIND_COMPLETE } -> AbschlussZustand.UNTERWEGS
        else -> AbschlussZustand.UEBERTRAGEN
    }

    Column(
        Modifier.fillMaxSize().background(bgDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("EINSATZ", color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(d.site.name, color = textMain, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(d.alarmReasonLabel, color = textMuted)
        Karte {
            Zeile("Alarm", uhrzeit(zeiten.alarmAt))
            Zeile("Ankunft", zeiten.arrivedAt?.let { uhrzeit(it) } ?: "–")
            // For a cancelled intervention the cancellation time is shown in place of the
            // departure.
            Zeile(if (zeiten.abgebrochen) "Abgebrochen" else "Abfahrt", uhrzeit(d.cancelledAt ?: zeiten.departedAt))
        }
        fehler?.let { Text(it, color = dangerRed) }

        // The transfer status only appears once a departure is known, never for a cancellation
        // alone.
        if (zeiten.departedAt != null) {
            Text(
                when (zustand) {
                    AbschlussZustand.UEBERTRAGEN -> "Abschluss übertragen."
                    AbschlussZustand.UNTERWEGS -> "Abschluss ist unterwegs: wird gesendet, sobald Verbindung besteht."
                    AbschlussZustand.ABGEWIESEN -> "Abschluss vom Server abgewiesen - bitte der Leitung melden."
                },
                color = if (zustand == AbschlussZustand.ABGEWIESEN) dangerRed else if (zustand == AbschlussZustand.UNTERWEGS) accentOrange else successGreen,
            )
        }
        if (geschlossen) {
            // The cached copy is dropped before leaving, because a closed intervention is not
            // reopened here.
            Knopf("ZUM DASHBOARD", accentOrange) { localStore.clearCache(interventionId); onZumDashboard() }
        } else if (zeiten.arrivedAt == null) {
            Knopf("ANKUNFT MELDEN", accentOrange) {
                senden(OutboxEntry.KIND_ARRIVAL, mapOf("arrived_at" to OffsetDateTime.now().toString()))
            }
        } else {
            Knopf("FESTSTELLUNG ERFASSEN", accentOrange) { overlay = Overlay.FINDING }
            Knopf("EINSATZ ABSCHLIESSEN", successGreen) { overlay = Overlay.SIGNATURE }
        }
        // Cancelling stays possible both before and after arrival, as long as the intervention is
        // not closed.
        if (!geschlossen) Knopf("EINSATZ ABBRECHEN", dangerRed) { abbrechenOffen = true }

        // Verlauf: was der Server kennt, dann die noch nicht übertragenen Feststellungen.
        val labels = findingGroups.flatMap { it.items }.associate { it.key to it.label }
        Text("VERLAUF", color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        d.events.forEach { e ->
            Karte {
                Zeile(uhrzeit(e.occurredAt), e.label)
                e.note?.let { Text(it, color = textMuted) }
                e.photoIds.forEachIndexed { i, foto -> EreignisFoto(apiService, interventionId, foto, "Foto ${i + 1}") }
            }
        }
        // Pending findings are listed after the server's events, since they are not yet part of
        // them.
        offen.filter { it.kind == OutboxEntry.KIND_FINDING }.forEach { e ->
            Karte {
                // An unreadable payload gives a null key and so an empty label.
                val key = e.payload?.let { p -> runCatching { JsonParser.parseString(p).asJsonObject["finding"]?.asString }.getOrNull() }
                Zeile("wird übertragen", labels[key] ?: key.orEmpty())
            }
        }
    }

    // Confirming is possible only with a non-blank reason, and the reason is sent trimmed.
    if (abbrechenOffen) {
        WachdienstEingabeDialog(
            titel = "Einsatz abbrechen?",
            text = "Der Einsatz wird ohne Abschluss beendet.",
            bestaetigenText = "Abbrechen",
            abbrechenText = "Zurück",
            bestaetigenAktiv = abbruchGrund.isNotBlank(),
            onBestaetigen = {
                abbrechenOffen = false
                localStore.enqueue(
                    OutboxEntry.KIND_CANCEL, interventionId,
                    gson.toJson(mapOf("reason" to abbruchGrund.trim(), "cancelled_at" to OffsetDateTime.now().toString())),
                )
                scope.launch {
                    // The screen leaves whether or not the sync succeeded, because the cancel
                    // entry stays in the queue either way.
                    runCatching { syncEngine.sync() }
                    localStore.clearCache(interventionId)
                    onZumDashboard()
                }
            },
            onAbbrechen = { abbrechenOffen = false },
        ) {
            OutlinedTextField(
                value = abbruchGrund, onValueChange = { abbruchGrund = it },
                placeholder = { Text("Grund") }, colors = wachdienstFieldColors(), modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Auswahl einer Feststellung aus den Gruppen des Alarmgrunds, mit Notiz und Fotos. */
@Composable
private fun FeststellungOverlay(
    gruppen: List<FindingGroupDto>,
    onAbbrechen: () -> Unit,
    onSpeichern: (String, String, List<File>) -> Unit,
) {
    val context = LocalContext.current
    var gewaehlt by remember { mutableStateOf<String?>(null) }
    var notiz by remember { mutableStateOf("") }
    val fotos = remember { mutableStateListOf<File>() }
    var ausstehend by remember { mutableStateOf<File?>(null) }
    // The target file is kept in state so the camera result knows which file it belongs to. It is
    // cleared before the check, so a later capture never reuses it.
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val datei = ausstehend
        ausstehend = null
        // A photo is shrunk for upload before it is listed; a cancelled or failed capture adds
        // nothing.
        if (ok && datei != null) { datei.fuerUploadVerkleinern(); fotos += datei }
    }
    Column(
        Modifier.fillMaxSize().background(bgDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("FESTSTELLUNG", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        gruppen.forEach { g ->
            Text(g.group.uppercase(), color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            g.items.forEach { f ->
                Text(
                    listOfNotNull(f.icon, f.label).joinToString(" "),
                    color = if (f.critical) dangerRed else textMain,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(if (gewaehlt == f.key) outlineMuted else bgCard)
                        .clickable { gewaehlt = f.key }.padding(14.dp),
                )
            }
        }
        OutlinedTextField(
            value = notiz, onValueChange = { notiz = it }, placeholder = { Text("Notiz (optional)") },
            colors = wachdienstFieldColors(), modifier = Modifier.fillMaxWidth(),
        )
        Knopf(if (fotos.isEmpty()) "FOTO AUFNEHMEN" else "FOTO AUFNEHMEN (${fotos.size})", outlineMuted) {
            val datei = File(File(context.filesDir, "photos").apply { mkdirs() }, "einsatz-${System.currentTimeMillis()}.jpg")
            ausstehend = datei
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            kamera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", datei))
        }
        Knopf("SPEICHERN", if (gewaehlt != null) accentOrange else outlineMuted) {
            // Saving does nothing until a finding is chosen. The photo list is copied, so later
            // changes to it don't reach the saved step.
            gewaehlt?.let { onSpeichern(it, notiz, fotos.toList()) }
        }
        Knopf("ZURÜCK", bgCard, onAbbrechen)
    }
}

/** Unterschriftsfeld; liefert das Gezeichnete als Bild (schwarz auf weiß). */
@Composable
private fun UnterschriftOverlay(onAbbrechen: () -> Unit, onFertig: (Bitmap) -> Unit) {
    // Each drag starts a new stroke, and a stroke is the list of points it passed through.
    val striche = remember { mutableStateListOf<List<Offset>>() }
    var groesse by remember { mutableStateOf(IntSize.Zero) }
    Column(Modifier.fillMaxSize().background(bgDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("UNTERSCHRIFT", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Bitte im Feld unterschreiben.", color = textMuted)
        Canvas(
            Modifier.fillMaxWidth().height(220.dp).background(Color.White).testTag("unterschrift")
                .onSizeChanged { groesse = it }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { striche += listOf(listOf(it)) },
                        onDrag = { change, _ -> striche[striche.lastIndex] = striche.last() + change.position },
                    )
                },
        ) {
            striche.forEach { strich ->
                val pfad = Path().apply {
                    // A stroke always holds at least its starting point, so first() cannot fail.
                    moveTo(strich.first().x, strich.first().y)
                    strich.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(pfad, Color.Black, style = Stroke(width = 4.dp.toPx()))
            }
        }
        Knopf("LÖSCHEN", outlineMuted) { striche.clear() }
        Knopf("ABSCHLIESSEN", if (striche.isNotEmpty()) successGreen else outlineMuted) {
            // This guards against an empty signature and an unmeasured field; createBitmap throws
            // for a width of zero.
            if (striche.isEmpty() || groesse.width <= 0) return@Knopf
            // The bitmap has the field's pixel size, so the pointer positions map onto it 1:1.
            val bild = Bitmap.createBitmap(groesse.width, groesse.height, Bitmap.Config.ARGB_8888)
            val leinwand = android.graphics.Canvas(bild)
            leinwand.drawColor(android.graphics.Color.WHITE)
            val stift = Paint().apply { color = android.graphics.Color.BLACK; strokeWidth = 6f; style = Paint.Style.STROKE }
            // Only consecutive points are joined, so a stroke of a single point leaves no mark in
            // the image.
            striche.forEach { s -> s.zipWithNext().forEach { (a, b) -> leinwand.drawLine(a.x, a.y, b.x, b.y, stift) } }
            onFertig(bild)
        }
        Knopf("ZURÜCK", bgCard, onAbbrechen)
    }
}

/** Ein Foto eines Ereignisses, vom Server geladen; ohne Verbindung bleibt es weg. */
@Composable
private fun EreignisFoto(apiService: ApiService, interventionId: Int, fotoId: Int, beschreibung: String) {
    var bild by remember { mutableStateOf<ImageBitmap?>(null) }
    // Any failure or empty body leaves the image null, and then nothing is shown.
    LaunchedEffect(fotoId) {
        bild = runCatching {
            apiService.interventionEventPhoto(interventionId, fotoId).body()?.bytes()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }.getOrNull()
    }
    bild?.let {
        Image(it, beschreibung, Modifier.padding(top = 6.dp).fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
    }
}

@Composable
private fun Karte(inhalt: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard).padding(14.dp)) { inhalt() }
}

@Composable
private fun Zeile(links: String, rechts: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(links, color = textMuted)
        Text(rechts, color = textMain)
    }
}

@Composable
private fun Knopf(text: String, farbe: Color, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(farbe).clickable(onClick = onClick).padding(16.dp),
    ) { Text(text, color = textMain, fontWeight = FontWeight.Bold) }
}

/** "HH:mm" einer ISO-Zeit; nicht lesbare Zeiten bleiben, wie sie sind. */
private fun uhrzeit(iso: String?): String = iso?.let {
    // The time is converted to the device's time zone. An unreadable value is shown unchanged, and
    // null becomes a dash.
    runCatching { OffsetDateTime.parse(it).atZoneSameInstant(java.time.ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }
        .getOrDefault(it)
} ?: "–"

/** Welches Overlay (Befund oder Unterschrift) gerade sichtbar ist. */
private enum class Overlay { NONE, FINDING, SIGNATURE }

/** Übertragungszustand beim Abschluss eines Einsatzes. */
private enum class AbschlussZustand { UEBERTRAGEN, ABGEWIESEN, UNTERWEGS }

/**
 * Die Zeiten des Einsatzes (Alarm, Eintreffen, Abfahrt); [abgebrochen]
 * markiert einen abgebrochenen Einsatz.
 */
private data class CompletionTimes(
    val alarmAt: String?,
    val arrivedAt: String?,
    val departedAt: String?,
    val abgebrochen: Boolean = false
)
