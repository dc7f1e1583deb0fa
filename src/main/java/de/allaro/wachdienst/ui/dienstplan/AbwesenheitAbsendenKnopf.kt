/*
 * Renders the submit button for an absence request inside a lazy list, above a hint on whether the
 * chosen type needs approval. All form and status values are MutableState objects passed in by the
 * caller, so this code recomposes on the caller's changes and the caller sees its writes. A click
 * marks the request as sending, clears the old error and launches abwesenheitSenden on the given
 * scope with those same state objects.
 */
package de.allaro.wachdienst.ui.dienstplan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AbwesenheitenDto
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to shared state and to what sending needs; it keeps no state of its own.
 */
internal class AbwesenheitAbsendenKnopf(
    private val artId: MutableState<Int?>,
    private val von: MutableState<String?>,
    private val bis: MutableState<String?>,
    private val sendet: MutableState<Boolean>,
    private val daten: MutableState<AbwesenheitenDto?>,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val bemerkung: MutableState<String>,
    private val fehler: MutableState<String?>,
    private val meldung: MutableState<String?>,
    private val laedt: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Enabled only once a type and both dates are set and no send is running; for example
        // artId=3 with both dates set and sendet=false gives true, while sendet=true blocks a
        // second submit.
        val bereit = artId.value != null && von.value != null && bis.value != null && !sendet.value
        // Null when no data is loaded or no listed type has this id, and then the hint is skipped.
        val gewaehlteArt = daten.value?.arten?.firstOrNull { it.id == artId.value }
        Column {
            if (gewaehlteArt != null) {
                Text(
                    text = if (gewaehlteArt.requiresApproval) "Wird der Leitung zur Genehmigung vorgelegt."
                    else "Gilt ohne Genehmigung als eingetragen.",
                    color = textMuted, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(if (bereit) accentOrange else outlineMuted, RoundedCornerShape(10.dp))
                    .clickable(enabled = bereit) { sendet.value = true; fehler.value = null; scope.launch { abwesenheitSenden(apiService, artId, von, bis, bemerkung, sendet, fehler, meldung, daten, laedt) } }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label while sendet stays true.
                if (sendet.value) CircularProgressIndicator(
                    color = Color.Black, modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                ) else Text("ANTRAG ABSENDEN", color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
