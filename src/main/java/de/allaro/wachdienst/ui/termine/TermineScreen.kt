/*
 * Loads appointments once from the API and shows them as a list in which each day gets a heading
 * above its first entry. TermineScreen keeps three pieces of state (the list, a loading flag and
 * an error text), and the when block at the bottom picks exactly one view from them. TerminZeile
 * draws one entry, and Hinweis shows centred text for the error and empty states. The private
 * helpers parse ISO timestamps with an offset. They return fallbacks instead of throwing, so a
 * malformed timestamp never stops the list from rendering.
 */
package de.allaro.wachdienst.ui.termine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.TerminDto
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.textMuted

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Termine aus dem Portal als Liste, nach Tagen gruppiert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermineScreen(apiService: ApiService, onBack: () -> Unit) {
    // remember keeps these values across recompositions only, so leaving and reopening the screen
    // loads the list again.
    var termine by remember { mutableStateOf<List<TerminDto>>(emptyList()) }
    var laedt by remember { mutableStateOf(true) }
    var fehler by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the request once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        try {
            val antwort = apiService.termine()
            if (antwort.isSuccessful) {
                // A missing body or missing data field becomes an empty list, which the screen
                // shows as "Keine Termine eingetragen." rather than as an error.
                termine = antwort.body()?.data.orEmpty()
            } else {
                fehler = "Termine konnten nicht geladen werden (${antwort.code()})."
            }
        } catch (e: Exception) {
            // Every exception from the call ends up here, not only network failures.
            fehler = "Keine Verbindung zum Server."
        } finally {
            // This runs in finally so the spinner goes away on success, HTTP error and exception
            // alike.
            laedt = false
        }
    }

    Scaffold(
        containerColor = bgDark,
        topBar = {
            TopAppBar(
                title = { Text("Termine", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgDark),
            )
        },
    ) { rand ->
        when {
            // The order of the branches matters: the spinner wins while loading, then the error
            // text, then the empty hint, and only then the list.
            laedt -> Box(Modifier.fillMaxSize().padding(rand), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accentOrange)
            }
            // The !! is needed because a delegated var cannot be smart-cast, even right after the
            // null check.
            fehler != null -> Hinweis(fehler!!, rand)
            termine.isEmpty() -> Hinweis("Keine Termine eingetragen.", rand)
            else -> {
                // Only the top inset from the Scaffold is applied; the side and bottom spacing is
                // fixed.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp, end = 16.dp, top = rand.calculateTopPadding() + 8.dp, bottom = 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(termine) { termin ->
                        // Tageskopf nur beim ersten Termin eines Tages
                        val index = termine.indexOf(termin)
                        // The index <= 0 test short-circuits, so termine[-1] is never read. tag()
                        // compares calendar days in the device zone. For example, 23:30 at offset
                        // +00:00 and 01:00 on the following day at +00:00 share one heading on a
                        // device at UTC+2.
                        if (index <= 0 || tag(termine[index - 1].beginntAm) != tag(termin.beginntAm)) {
                            Text(
                                tagText(termin.beginntAm),
                                color = accentOrange, style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 8.dp, start = 4.dp),
                            )
                        }
                        TerminZeile(termin)
                    }
                }
            }
        }
    }
}

@Composable
private fun TerminZeile(termin: TerminDto) {
    ListItem(
        headlineContent = {
            Text(termin.titel, color = Color.White, fontWeight = FontWeight.Medium)
        },
        overlineContent = {
            Text(
                "${zeitText(termin)} · ${termin.artText}",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        supportingContent = {
            Column {
                // Each optional line appears only when its text is non-blank, so an entry without
                // place or description shows just the title and time line.
                if (!termin.ort.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.LocationOn, null, tint = textMuted,
                            modifier = Modifier.size(13.dp),
                        )
                        Text(
                            termin.ort, color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
                if (!termin.beschreibung.isNullOrBlank()) {
                    Text(termin.beschreibung, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        leadingContent = {
            Icon(Icons.Filled.DateRange, null, tint = accentOrange)
        },
        colors = ListItemDefaults.colors(containerColor = bgCard),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Hinweis(text: String, rand: PaddingValues) {
    // The Scaffold insets are applied first and the 32 dp margin goes inside them.
    Box(
        modifier = Modifier.fillMaxSize().padding(rand).padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A string without an offset, such as a plain date, fails to parse and gives null, so callers must
 * supply a fallback.
 */
private fun zeitpunkt(iso: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(iso) }.getOrNull()

private fun zeitText(termin: TerminDto): String {
    // The all-day flag is checked before any parsing, so all-day entries show no clock time even
    // if beginntAm holds one.
    if (termin.ganztaegig) return "ganztägig"
    // An unparseable start gives an empty time part, and the overline then begins with " · ".
    val beginn = zeitpunkt(termin.beginntAm) ?: return ""
    val uhr = java.time.format.DateTimeFormatter.ofPattern("HH:mm")
    val ende = termin.endetAm?.let(::zeitpunkt)
    // Times use the offset in the timestamp itself, not the device zone. A start of 09:00 with end
    // 11:30 gives "09:00 – 11:30"; a missing or unparseable end gives just "09:00".
    return beginn.format(uhr) + (ende?.let { " – ${it.format(uhr)}" } ?: "")
}

private fun tagText(iso: String): String {
    // If the timestamp cannot be parsed, the first ten characters of the raw string are shown,
    // which matches the fallback tag() uses for grouping.
    val datum = lokalerTag(iso) ?: return iso.take(10)
    // now() uses the system default zone, the same zone lokalerTag converts into, so "today" and
    // the entry's day are compared on one basis.
    val heute = OffsetDateTime.now().toLocalDate()
    return when (datum) {
        heute -> "HEUTE"
        heute.plusDays(1) -> "MORGEN"
        else -> {
            // Other days show the full German weekday in capitals followed by dd.MM.yyyy, for
            // example "FREITAG, " and then the date.
            val wochentag = datum.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.GERMAN)
            "${wochentag.uppercase()}, ${datum.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))}"
        }
    }
}

/** Nur das Datum (yyyy-MM-dd) eines ISO-Zeitstempels, im Tag des Geräts wie die Kopfzeile. */
private fun tag(iso: String): String = lokalerTag(iso)?.toString() ?: iso.take(10)

/** Der Tag eines Zeitstempels in der Zeitzone des Geräts, welchen Offset er auch trägt. */
private fun lokalerTag(iso: String): LocalDate? =
    zeitpunkt(iso)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()
