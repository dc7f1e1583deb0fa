/*
 * PosteingangScreen fetches the messages once when it enters the composition, then fetches the
 * team names only if the team chat is enabled. It renders a header, an optional entry row into the
 * team chat, and a message area that shows a spinner, an error, an empty note or the list, in that
 * order of precedence. The set of confirmed message IDs is kept here and handed to every
 * MitteilungItem, together with a callback that adds IDs to it. zeitpunkt turns ISO timestamps
 * with an offset into short display strings.
 */
package de.allaro.wachdienst.ui.nachrichten

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.MessageDto
import de.allaro.wachdienst.ui.theme.AccentOrange
import de.allaro.wachdienst.ui.theme.BgCard
import de.allaro.wachdienst.ui.theme.DangerRed
import de.allaro.wachdienst.ui.theme.TextMuted
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Mitteilungen mit Empfangsbestaetigung. */
@Composable
fun PosteingangScreen(apiService: ApiService, teamChatFrei: Boolean, onOeffneTeams: () -> Unit, onZurueck: () -> Unit) {
    // The scope is tied to this composable's time in the composition and is passed to each list
    // item.
    val scope = rememberCoroutineScope()
    var mitteilungen by remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    var teamNamen by remember { mutableStateOf<List<String>>(emptyList()) }
    var laedt by remember { mutableStateOf(true) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Message IDs reported through the item callback; being a set, a repeated ID leaves it
    // unchanged. It lives in remember, so it is lost whenever the screen leaves the composition.
    var bestaetigt by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // The Unit key runs this block once per entry into the composition, not on recompositions. The
    // team request only starts after the message request has finished.
    LaunchedEffect(Unit) {
        try {
            // Any exception becomes the generic connection message. The finally block clears laedt
            // on every path, so the spinner always ends.
            val antwort = apiService.mitteilungen()
            // A successful response with a null body or null data yields an empty list, which
            // shows "Keine Mitteilungen."
            if (antwort.isSuccessful) mitteilungen = antwort.body()?.data.orEmpty()
            else fehler = "Mitteilungen konnten nicht geladen werden (${antwort.code()})."
        } catch (e: Exception) { fehler = "Keine Verbindung zum Server." } finally { laedt = false }
        // Teams zum Einstieg in den Team-Verlauf nur holen, wenn der Team-Chat freigeschaltet ist.
        if (teamChatFrei) {
            // Failures here are dropped silently. teamNamen then stays empty and the subtitle
            // falls back to the generic text.
            runCatching { apiService.teams() }.getOrNull()?.let {
                if (it.isSuccessful) teamNamen = it.body()?.data.orEmpty().map { t -> t.name }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Kopfzeile("NACHRICHTEN", onZurueck)

        if (teamChatFrei) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)
                    .background(BgCard, RoundedCornerShape(10.dp))
                    .border(1.dp, AccentOrange.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                    .clickable(onClick = onOeffneTeams).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Forum, null, Modifier.size(19.dp), tint = AccentOrange)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("Team-Verlauf", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    // For example, ["Nord"] gives "Team Nord" and ["Nord", "Süd"] gives "2 Teams:
                    // Nord, Süd". Long lists are cut off by the single-line ellipsis.
                    val untertitel = when {
                        teamNamen.size == 1 -> "Team ${teamNamen.first()}"
                        teamNamen.size > 1 -> "${teamNamen.size} Teams: " + teamNamen.joinToString(", ")
                        else -> "Mit den Kollegen im Team schreiben"
                    }
                    // The muted colour marks the fallback text. Any loaded team name switches it
                    // to the accent colour.
                    Text(untertitel, color = if (teamNamen.isEmpty()) TextMuted else AccentOrange,
                        style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = TextMuted)
            }
        }

        Text("MITTEILUNGEN", color = TextMuted, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 16.dp, bottom = 6.dp, top = 6.dp))

        // Branch order matters. While loading, nothing else is shown, and after an error
        // mitteilungen is still empty, so the error check must come before the empty check.
        when {
            laedt -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentOrange)
            }
            // The !! is needed because a delegated state property cannot be smart-cast after the
            // null check.
            fehler != null -> Text(fehler!!, color = DangerRed, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(20.dp))
            mitteilungen.isEmpty() -> Text("Keine Mitteilungen.", color = TextMuted,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(20.dp))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's identity stable when the list changes. IDs must be
                // unique, because LazyColumn rejects duplicate keys.
                items(mitteilungen, key = { it.id }) { nachricht ->
                    MitteilungItem(nachricht, bestaetigt, scope, apiService) { bestaetigt = bestaetigt + it }
                }
            }
        }
    }
}

/**
 * Only strings with an offset parse here. A timestamp without an offset, or any malformed text,
 * gives an empty string instead of throwing. The output has no year and keeps the offset's own
 * local time.
 */
internal fun zeitpunkt(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
}.getOrDefault("")
