/*
 * Shows one checkpoint row in the dialog for an unknown chip, plus a hint text for when no open
 * point is left and the dialog's close label. The row gets all the patrol state from the screen
 * and passes it on unchanged to a FremdChipZuordnung. That object is the row's click handler, so a
 * tap runs the assignment and scan against the same shared state objects.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

/** Eine Zeile im Dialog "Welcher Punkt ist das?": Antippen ordnet den Chip zu und erfasst den Punkt. */
@Composable
internal fun FremdChipZuordnungZeile(
    cp: CheckpointDto, scope: CoroutineScope, apiService: ApiService, patrolId: Int, fensterErfuellt: Boolean,
    scannedIds: Set<Int>, pausiert: Boolean, detail: PatrolDetailDto, sortedCheckpoints: List<CheckpointDto>,
    letzterScanMs: MutableState<Long>, localStore: LocalStore, gson: Gson, einteilungId: Int?, context: Context,
    onScannedChange: (Set<Int>) -> Unit, syncEngine: SyncEngine, pausenSekunden: Int, eigenePausenSekunden: Int,
    pauseSeit: Long, runId: Int?, onCompleted: () -> Unit, onAbmelden: () -> Unit, zuordnenOffen: MutableState<Boolean>,
    fremderChipKennungen: MutableState<List<String>?>, errorMessage: MutableState<String?>,
    processingCheckpointId: MutableState<Int?>, sitzungsScanZeiten: MutableState<Map<Int, String>>,
    completed: MutableState<Boolean>, abschlussRest: MutableIntState,
) {
    // Built again on every recomposition, so it always carries the current values. The arguments
    // are positional and in a different order from this function's parameters, so they must follow
    // FremdChipZuordnung's own order. The result is used as onClick, so it is a () -> Unit.
    val zuordnen = FremdChipZuordnung(
        scope, zuordnenOffen, fremderChipKennungen, cp, apiService, patrolId, fensterErfuellt, scannedIds, pausiert,
        detail, sortedCheckpoints, localStore, gson, einteilungId, context, onScannedChange, onAbmelden, errorMessage,
        processingCheckpointId, letzterScanMs, sitzungsScanZeiten, syncEngine, onCompleted, completed, pausenSekunden,
        eigenePausenSekunden, pauseSeit, runId, abschlussRest,
    )
    // Shows position and name, e.g. "3. Tor Nord". The full row width is tappable.
    Text(
        "${cp.position}. ${cp.name}",
        modifier = Modifier.fillMaxWidth().clickable(onClick = zuordnen).padding(horizontal = 20.dp, vertical = 10.dp),
        color = Color.White, fontSize = 15.sp,
    )
}

/** Hinweis, wenn kein offener Punkt mehr zuzuordnen ist. */
@Composable
internal fun FremdChipZuordnungLeerHinweis() {
    // Shown instead of rows when every checkpoint of the run has already been scanned.
    Text("Alle Punkte dieses Rundgangs sind erfasst.", modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = textMuted, fontSize = 14.sp)
}

/**
 * The label for the dialog's close button.
 */
@Composable
internal fun FremdChipZuordnungSchliessenText() {
    Text("Schließen", color = accentOrange)
}
