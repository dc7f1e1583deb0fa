/*
 * Builds the screen for starting an intervention: the user picks a site grouped by customer and an
 * alarm reason, then triggers the start request. On first composition, one effect loads sites and
 * then reason catalogs from the API. Each successful response is written to the local store as
 * JSON, and on an HTTP error or exception the stored copy is read back instead through the two
 * private loaders. Which picker is open decides whether a full-screen selection list or the main
 * form is shown. The start button hands shared state holders to startInterventionRequest, together
 * with one start ID kept for the whole screen.
 */
package de.allaro.wachdienst.ui.intervention

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CatalogEntryDto
import de.allaro.wachdienst.data.model.InterventionCatalogsDto
import de.allaro.wachdienst.data.model.SiteDto
import de.allaro.wachdienst.data.model.SiteGroupDto
import de.allaro.wachdienst.data.model.SitesResponse
import de.allaro.wachdienst.ui.common.AuswahlGroup
import de.allaro.wachdienst.ui.common.AuswahlItem
import de.allaro.wachdienst.ui.common.AuswahlScreen
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.bgInput
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Auswahl vor dem Einsatzstart: ein Objekt (gruppiert nach Kunde) und der vom
 * Server vorgegebene Alarmgrund. Beide Listen werden lokal vorgehalten und bei
 * fehlender Verbindung aus der Ablage gelesen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterventionStartScreen(
    apiService: ApiService,
    localStore: LocalStore,
    onStarted: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // One Gson instance is kept across recompositions and used both to write the cache here and to
    // read it in the two loaders below.
    val gson = remember { Gson() }
    var siteGroups by remember { mutableStateOf<List<SiteGroupDto>>(emptyList()) }
    var reasons by remember { mutableStateOf<List<CatalogEntryDto>>(emptyList()) }
    var selectedSite by remember { mutableStateOf<SiteDto?>(null) }
    var selectedReason by remember { mutableStateOf<CatalogEntryDto?>(null) }
    var picker by remember { mutableStateOf(OpenPicker.NONE) }
    var loading by remember { mutableStateOf(true) }
    // The MutableState object itself is kept so it can be passed to startInterventionRequest,
    // which then changes the same flag the delegated var below reads.
    val startingZustand = remember { mutableStateOf(false) }
    var starting by startingZustand
    // Kennung für den Start aus diesem Bildschirm: einmal pro Bildschirm
    // erzeugt, nicht pro Versuch, damit Wiederholungen dieselbe Kennung senden.
    val startKennung = remember { UUID.randomUUID().toString() }
    // Kept as a state holder for the same reason as the starting flag, so startInterventionRequest
    // can set the message shown in the form.
    val errorMessageZustand = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageZustand
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once while the screen stays in composition. Sites load first and
    // reasons second, each in its own try, so a failed site load never stops the reason load. A
    // message from the reason step overwrites one from the site step.
    LaunchedEffect(Unit) {
        // Objekte: frisch vom Server wenn möglich (und dabei vorhalten), die
        // lokal vorgehaltene Kopie sonst. Gründe analog.
        try {
            val sites = apiService.sites(alarmObjectsOnly = true)
            if (sites.isSuccessful) {
                // A null body yields an empty group list. The picker then shows its empty text
                // rather than failing.
                siteGroups = sites.body()?.groups.orEmpty()
                localStore.put("alarmobjekte", gson.toJson(sites.body()))
            } else if (!objekteAusAblage(localStore, gson) { siteGroups = it }) {
                errorMessage = "Objekte konnten nicht geladen werden (${sites.code()})."
            }
        } catch (e: Exception) {
            // Network and parse exceptions use the same cache fallback, with a connection message
            // instead of a status code.
            if (!objekteAusAblage(localStore, gson) { siteGroups = it }) {
                errorMessage = "Keine Verbindung zum Server."
            }
        }
        try {
            val cat = apiService.interventionCatalogs()
            if (cat.isSuccessful) {
                val data = cat.body()
                reasons = data?.reasons.orEmpty()
                // The first reason is preselected so the user can start with a single site choice.
                // If the catalog is empty this becomes null and the start button stays disabled.
                selectedReason = reasons.firstOrNull()
                localStore.put("einsatzkataloge", gson.toJson(cat.body()))
            } else if (!gruendeAusAblage(localStore, gson, { reasons = it }, { selectedReason = it })) {
                errorMessage = "Alarmgründe konnten nicht geladen werden (${cat.code()})."
            }
        } catch (e: Exception) {
            if (!gruendeAusAblage(localStore, gson, { reasons = it }, { selectedReason = it })) {
                errorMessage = "Keine Verbindung zum Server."
            }
        }
        // Reached in every outcome, because both load steps catch their exceptions, so the spinner
        // always gives way to the form.
        loading = false
    }

    // Back only closes an open picker. With no picker open this handler is disabled and the back
    // event goes to other handlers.
    BackHandler(enabled = picker != OpenPicker.NONE) { picker = OpenPicker.NONE }

    // While a picker is open it replaces the whole screen and the early return skips the form.
    // Selections survive because all state is remembered above this point.
    if (picker == OpenPicker.SITE) {
        // Site IDs are turned into strings to serve as item keys, so onSelect can match them back
        // below.
        val groups = siteGroups.map { group ->
            AuswahlGroup(
                title = "Kunde: ${group.customer}",
                items = group.sites.map { AuswahlItem(it.id.toString(), it.name) },
            )
        }
        AuswahlScreen(
            groups = groups,
            onSelect = { item ->
                selectedSite = siteGroups.flatMap { it.sites }.firstOrNull { it.id.toString() == item.key }
                picker = OpenPicker.NONE
            },
            onClose = { picker = OpenPicker.NONE },
            emptyText = "Für dich sind keine Objekte freigegeben.",
        )
        return
    }

    if (picker == OpenPicker.REASON) {
        val groups = listOf(
            AuswahlGroup("Alarmgrund", reasons.map { AuswahlItem(it.key, it.label) }),
        )
        AuswahlScreen(
            groups = groups,
            onSelect = { item ->
                selectedReason = reasons.firstOrNull { it.key == item.key }
                picker = OpenPicker.NONE
            },
            onClose = { picker = OpenPicker.NONE },
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ChevronLeft, contentDescription = "Zurück", modifier = Modifier.size(28.dp), tint = textMain)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = bgDark,
                navigationIconContentColor = textMain,
                titleContentColor = textMain,
            ),
        )
        // The spinner covers both loads together, because loading is only cleared after the reason
        // step.
        if (loading) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator(color = accentOrange) }
        } else {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(bgCard)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When nothing is selected, the field shows a prompt text in muted colour via the
                // placeholder flag.
                PickerField(
                    label = "Objekt auswählen",
                    value = selectedSite?.name ?: "-- Bitte Objekt wählen --",
                    placeholder = selectedSite == null,
                    highlighted = false,
                    onClick = { picker = OpenPicker.SITE },
                )
                Box(Modifier.height(16.dp))
                // The reason field always gets the accent border, while the site field keeps the
                // faint outline.
                PickerField(
                    label = "Grund",
                    value = selectedReason?.label ?: "-- Bitte Grund wählen --",
                    placeholder = selectedReason == null,
                    highlighted = true,
                    onClick = { picker = OpenPicker.REASON },
                )

                // Shows the latest load or start error. It is cleared when a new start begins.
                errorMessage?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }

                // Primäre Aktion.
                val enabled = selectedSite != null && selectedReason != null && !starting
                // Both the background colour and the clickable modifier read the same enabled
                // value. A disabled button therefore looks muted and ignores taps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp)
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (enabled) accentOrange else bgInput)
                        .clickable(enabled) {
                            // The state is read again inside the click, and the click returns
                            // early if either choice is null at that moment.
                            val site = selectedSite ?: return@clickable
                            val reason = selectedReason ?: return@clickable
                            // Setting starting before launching disables the button at the next
                            // recomposition, which blocks a second tap while the request is still
                            // running.
                            starting = true
                            errorMessage = null
                            // Runs in the composition scope, so leaving the screen cancels a start
                            // still in progress. startInterventionRequest reports through onStarted
                            // and the two states, and resets the starting flag at the end.
                            scope.launch {
                                startInterventionRequest(
                                    apiService, site, reason, startKennung,
                                    onStarted = onStarted,
                                    errorMessage = errorMessageZustand,
                                    starting = startingZustand,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is replaced by a small spinner for as long as starting stays true.
                    if (starting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = textMain,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            "EINSATZ STARTEN",
                            color = if (enabled) textMain else textMuted,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/** Liest die vorgehaltenen Objekte aus der Ablage. `false`, wenn dort nichts Lesbares ist. */
private fun objekteAusAblage(
    localStore: LocalStore,
    gson: Gson,
    auswaehlen: (List<SiteGroupDto>) -> Unit,
): Boolean {
    // A missing cache entry returns false, so the caller shows its error message.
    val gespeichert = localStore.get("alarmobjekte") ?: return false
    // A parse failure is caught by runCatching and also counts as nothing readable.
    val objekte = runCatching { gson.fromJson(gespeichert, SitesResponse::class.java) }.getOrNull()
        ?: return false
    // A stored response with null groups still counts as success. The list becomes empty and no
    // error is shown.
    auswaehlen(objekte.groups.orEmpty())
    return true
}

/** Liest die vorgehaltenen Alarmgründe aus der Ablage. `false`, wenn dort nichts Lesbares ist. */
private fun gruendeAusAblage(
    localStore: LocalStore,
    gson: Gson,
    auswaehlen: (List<CatalogEntryDto>) -> Unit,
    vorauswaehlen: (CatalogEntryDto?) -> Unit,
): Boolean {
    // Same lookup and parse rules as the site loader, but under the catalog key.
    val gespeichert = localStore.get("einsatzkataloge") ?: return false
    val kataloge = runCatching { gson.fromJson(gespeichert, InterventionCatalogsDto::class.java) }
        .getOrNull() ?: return false
    val gruende = kataloge.reasons.orEmpty()
    auswaehlen(gruende)
    // Preselects the first cached reason, matching what a fresh load does. An empty cached list
    // passes null, which clears the selection.
    vorauswaehlen(gruende.firstOrNull())
    return true
}

/** Großes Auswahlfeld mit Beschriftung darüber. */
@Composable
private fun PickerField(
    label: String,
    value: String,
    placeholder: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Column {
        // The label is shown in upper case above the field, so callers pass it in normal case.
        Text(
            label.uppercase(),
            color = textMuted,
            fontSize = 12.sp,
            letterSpacing = 0.8.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Clip, background and border share one rounded shape. Because clickable comes before the
        // inner padding, the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(bgInput)
                .border(
                    1.dp,
                    if (highlighted) accentOrange else textMuted.copy(alpha = 0.25f),
                    RoundedCornerShape(10.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the value take all free width and pushes the trailing glyph to the
            // right edge.
            Text(
                value,
                color = if (placeholder) textMuted else textMain,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            // The trailing glyph has a fixed muted colour and size and is the same whatever the
            // placeholder or highlighted state.
            Text("\u25be", color = textMuted, fontSize = 18.sp)
        }
    }
}
