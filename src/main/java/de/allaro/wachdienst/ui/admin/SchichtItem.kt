/*
 * Draws one shift card of a weekly plan list and sends its two user actions back into shared
 * state. The class holds its screen's mutable states and services, and invoke renders the entry at
 * a given index of schichten for the fixed day tag. The people on that shift come from besetzung
 * over zuweisungen. An empty result turns the card's border red and adds a warning line. Tapping
 * "Einteilen" stores the shift in auswahlFuer, and each person's close icon starts
 * einteilungEntfernen in scope; both are disabled while arbeitet is true.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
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
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: each MutableState belongs to whoever built the item, so a write here,
 * such as to auswahlFuer, reaches that caller on the next recomposition.
 */
internal class SchichtItem(
    private val tag: LocalDate?,
    private val schichten: MutableState<List<PlanSchichtDto>>,
    private val zuweisungen: MutableState<List<PlanZuweisungDto>>,
    private val arbeitet: MutableState<Boolean>,
    private val auswahlFuer: MutableState<PlanSchichtDto?>,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val wochenAnfang: LocalDate,
    private val laedt: MutableState<Boolean>,
    private val mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    private val fehler: MutableState<String?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val schicht = schichten.value[index]
        // The forced unwrap means a card can only be drawn once tag is set; a null tag throws
        // NullPointerException during composition.
        val leute = besetzung(zuweisungen, schicht, tag!!)
        val besetzt = leute.isNotEmpty()
        // The border shows staffing: the muted outline at 30 percent alpha when someone is
        // assigned, red at 50 percent alpha when leute is empty.
        Column(
            Modifier
                .fillMaxWidth()
                .background(bgCard, RoundedCornerShape(11.dp))
                .border(1.dp, if (besetzt) outlineMuted.copy(0.3f) else dangerRed.copy(0.5f), RoundedCornerShape(11.dp))
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name column all remaining width, which pushes the orange
                // chip to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        schicht.name, style = MaterialTheme.typography.bodyMedium,
                        color = Color.White, fontWeight = FontWeight.Bold
                    )
                    // listOfNotNull drops missing times. Start "06:00" with end "14:00" gives
                    // "06:00 – 14:00", a start alone gives "06:00", and both null give an empty
                    // line.
                    Text(
                        listOfNotNull(schicht.startTime, schicht.endTime).joinToString(" – "),
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted
                    )
                }
                // clickable sits between background and padding, so the whole padded chip is the
                // tap target. It only records the chosen shift, and whoever reads auswahlFuer
                // takes it from there.
                Row(
                    Modifier
                        .background(accentOrange, RoundedCornerShape(8.dp))
                        .clickable(enabled = !arbeitet.value) { auswahlFuer.value = schicht }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.PersonAdd, contentDescription = null,
                        modifier = Modifier.size(15.dp), tint = Color.Black
                    )
                    Text(
                        "Einteilen", modifier = Modifier.padding(start = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.Black, fontWeight = FontWeight.Bold
                    )
                }
            }

            if (!besetzt) {
                Text(
                    "Niemand eingeteilt", modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.labelSmall, color = dangerRed
                )
            }
            // One row per entry, in the order besetzung returns them.
            leute.forEach { z ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        z.userName, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall, color = Color.White
                    )
                    // The 28 dp size sets the touch area, and the 6 dp padding after clickable
                    // shrinks the drawn glyph to 16 dp.
                    Icon(
                        Icons.Default.Close, contentDescription = "Einteilung entfernen",
                        modifier = Modifier
                            .size(28.dp)
                            .clickable(enabled = !arbeitet.value) {
                                // Runs the removal outside composition in the shared scope,
                                // passing the tapped assignment z together with every shared
                                // state.
                                scope.launch {
                                    einteilungEntfernen(
                                        arbeitet,
                                        apiService,
                                        z,
                                        zuweisungen,
                                        laedt,
                                        wochenAnfang,
                                        schichten,
                                        mitarbeiter,
                                        fehler
                                    )
                                }
                            }
                            .padding(6.dp),
                        tint = dangerRed
                    )
                }
            }
        }
    }
}
