/*
 * Reports an incident during a patrol. fotoHerkunft classifies a photo's recorded location: at the
 * patrol's site, at another site, or unknown. EreignisMelden loads event types and sites, collects
 * type, description, quantity and photos, and shows an origin hint for each photo. Camera and
 * gallery results are processed on the IO dispatcher by worker objects that write back into the
 * shared fotoPfade, fehler and fotoOrteRoh state objects. Sending fetches the current location,
 * builds a JSON payload, enqueues it as site_event, tries a sync and then calls onFertig.
 */
package de.allaro.wachdienst.ui.revier

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.location.awaitCurrentLocation
import de.allaro.wachdienst.data.location.fluessigeOrtung
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.EventTypeDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.model.SiteDto
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Bis zu diesem Abstand (Meter) gilt ein Aufnahmeort als beim Objekt. */
private const val NAH_METER = 300f

/**
 * Woher ein Foto mit Aufnahmeort stammt: null beim Objekt des Rundgangs (nahe einem seiner Punkte),
 * sonst das andere Objekt, an dem es liegt, oder unbekannt; jeweils mit dem Abstand zum Objekt.
 */
internal fun fotoHerkunft(ort: Pair<Double, Double>, punkte: List<CheckpointDto>, objekte: List<SiteDto>, siteId: Int?): FotoHerkunft? {
    // The distance to the nearest checkpoint that has coordinates. If no checkpoint has
    // coordinates, there is nothing to compare against and no hint is given.
    val zumZiel = punkte.filter { it.latitude != null && it.longitude != null }
        .minOfOrNull { distanceInMeters(ort.first, ort.second, it.latitude!!, it.longitude!!) } ?: return null
    // Up to 300 m from a checkpoint, the photo counts as taken at the patrol's own site.
    if (zumZiel <= NAH_METER) return null
    // Takes the first other site in list order within 300 m, not the nearest one. The patrol's own
    // siteId is skipped.
    val anderes = objekte.firstOrNull {
        it.id != siteId && it.latitude != null && it.longitude != null &&
            distanceInMeters(ort.first, ort.second, it.latitude, it.longitude) <= NAH_METER
    }
    // The metres reported are the distance to the patrol's checkpoint, not to the other site,
    // truncated by toInt. Example: nearest checkpoint 850.7 m away and site "Lager" within 120 m
    // gives AnderesObjekt(Lager, 850); with no such site the result is Unbekannt(850).
    return anderes?.let { FotoHerkunft.AnderesObjekt(FotoZuordnung(it.id, it.name, zumZiel.toInt())) }
        ?: FotoHerkunft.Unbekannt(zumZiel.toInt())
}

/** Ereignis melden: Art, Beschreibung, Fotos aus Kamera und Galerie; geht als site_event in die Warteschlange. */
@Composable
internal fun EreignisMelden(
    api: ApiService,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    d: PatrolDetailDto,
    onFertig: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same Gson instance serialises the payload and decodes the photo locations.
    val gson = remember { Gson() }
    // Both lists stay empty until the load below finishes, and stay empty if it fails.
    var typen by remember { mutableStateOf<List<EventTypeDto>>(emptyList()) }
    var objekte by remember { mutableStateOf<List<SiteDto>>(emptyList()) }
    // While null, the send button is disabled.
    var typ by remember { mutableStateOf<EventTypeDto?>(null) }
    var beschreibung by remember { mutableStateOf("") }
    // Kept as a string of digits; empty is sent as null.
    var anzahl by remember { mutableStateOf("") }
    // Held as a state object instead of a delegate so it can be passed to the photo workers, which
    // write to it.
    val fotoPfade = remember { mutableStateOf(listOf<String>()) }
    // Photo locations, path mapped to latitude and longitude, stored as a JSON string because a
    // plain String is saveable. It therefore survives activity recreation while the camera is
    // open.
    val fotoOrteRoh = rememberSaveable { mutableStateOf("") }
    // Error text written by the photo workers; empty means no error.
    val fehler = remember { mutableStateOf("") }
    // The target file handed to the camera, held until the camera result arrives.
    var ausstehend by remember { mutableStateOf<File?>(null) }
    // Decoded again on every recomposition. An empty string means no photo has a location yet.
    val fotoOrte: Map<String, Pair<Double, Double>> = if (fotoOrteRoh.value.isEmpty()) emptyMap()
        else gson.fromJson(fotoOrteRoh.value, object : TypeToken<Map<String, Pair<Double, Double>>>() {}.type)

    // Runs once. Each call is wrapped on its own, so a failing event-type request still lets the
    // site request run.
    LaunchedEffect(Unit) {
        typen = runCatching { api.eventTypes(d.siteId) }.getOrNull()?.body()?.data.orEmpty()
        objekte = runCatching { api.sites() }.getOrNull()?.body()?.data.orEmpty()
    }
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val datei = ausstehend ?: return@rememberLauncherForActivityResult
        // Cleared before processing so a later result cannot pick up the same file.
        ausstehend = null
        // On success the photo is processed off the main thread. On cancel the empty target file
        // is deleted.
        if (ok) scope.launch(Dispatchers.IO) { KameraFotoVerarbeitung(datei.absolutePath, fotoPfade, fehler).run() } else datei.delete()
    }
    // An empty selection is ignored. The worker receives the current location map and its raw
    // state so it can add entries for the picked images.
    val galerie = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) scope.launch(Dispatchers.IO) { GalerieFotoUebernahme(uris, fotoPfade, context, fotoOrte, fotoOrteRoh, fehler).run() }
    }

    Column(
        Modifier.fillMaxSize().background(bgDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Ereignis melden", color = textMain, fontSize = 20.sp)
        // Alarm types show in red. The selected type is matched by id and highlighted.
        for (t in typen) {
            Text(
                t.name, color = if (t.isAlarm) dangerRed else textMain,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (typ?.id == t.id) outlineMuted else bgCard).clickable { typ = t }.padding(12.dp),
            )
        }
        OutlinedTextField(beschreibung, { beschreibung = it }, label = { Text("Beschreibung") }, modifier = Modifier.fillMaxWidth())
        // Non-digits are dropped as typed, so "12a" becomes "12".
        OutlinedTextField(anzahl, { anzahl = it.filter(Char::isDigit) }, label = { Text("Anzahl") }, modifier = Modifier.fillMaxWidth())
        KleinerKnopf("Foto aufnehmen", Icons.Filled.PhotoCamera) {
            // mkdirs makes sure the photos folder exists. The millisecond timestamp keeps file
            // names apart.
            val datei = File(File(context.filesDir, "photos").apply { mkdirs() }, "ereignis-${System.currentTimeMillis()}.jpg")
            ausstehend = datei
            // The authority must match a FileProvider declared for packageName.fileprovider, or
            // getUriForFile throws.
            kamera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", datei))
        }
        KleinerKnopf("Aus Galerie", Icons.Filled.PhotoLibrary) { galerie.launch("image/*") }
        if (fehler.value.isNotEmpty()) Text(fehler.value, color = dangerRed, fontSize = 13.sp)
        // Photos without a stored location get no hint.
        fotoPfade.value.forEachIndexed { i, pfad ->
            val hinweis = when (val h = fotoOrte[pfad]?.let { fotoHerkunft(it, d.checkpoints, objekte, d.siteId) }) {
                is FotoHerkunft.AnderesObjekt -> " - aufgenommen bei „${h.zuordnung.name}“, ${h.zuordnung.meterZumZiel} m entfernt"
                is FotoHerkunft.Unbekannt -> " - Aufnahmeort unbekannt, ${h.meter} m entfernt"
                // An empty hint also selects the muted colour below.
                null -> ""
            }
            Text("Foto ${i + 1}$hinweis", color = if (hinweis.isEmpty()) textMuted else accentOrange, fontSize = 13.sp)
        }
        // Sending needs a selected type; the early return covers the case where typ is still null.
        Button(
            onClick = {
                val t = typ ?: return@Button
                scope.launch {
                    // If the location fails, for example without permission, ort is null and
                    // latitude, longitude and accuracy go out as null.
                    val ort = runCatching { LocationServices.getFusedLocationProviderClient(context).awaitCurrentLocation(fluessigeOrtung()) }.getOrNull()
                    val payload = buildMap<String, Any?> {
                        // A fresh UUID on every send gives each queued report its own client id.
                        put("client_uuid", UUID.randomUUID().toString())
                        put("event_type_id", t.id.toString())
                        put("site_id", d.siteId?.toString())
                        // A description that is only whitespace becomes null.
                        put("description", beschreibung.trim().ifEmpty { null })
                        put("quantity", anzahl.ifEmpty { null })
                        // The send time after the location wait, not the time the photos were
                        // taken.
                        put("occurred_at", OffsetDateTime.now().toString())
                        put("latitude", ort?.latitude?.toString())
                        put("longitude", ort?.longitude?.toString())
                        // Accuracy is truncated to whole metres, e.g. 12.9 becomes "12".
                        put("accuracy_meters", ort?.accuracy?.toInt()?.toString())
                        // The list of local file paths at send time.
                        put("photos", fotoPfade.value)
                    }
                    // Reports without a site id use target id 0.
                    localStore.enqueue("site_event", 0, gson.toJson(payload), targetId = d.siteId ?: 0)
                    // A failing sync does not stop the screen from closing.
                    runCatching { syncEngine.sync() }
                    onFertig()
                }
            },
            enabled = typ != null,
            colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Senden") }
        // Cancelling enqueues nothing and leaves the saved photo files as they are.
        OutlinedButton(onClick = onFertig, modifier = Modifier.fillMaxWidth()) { Text("Abbrechen", color = textMain) }
    }
}
