/*
 * Renders the content of a dialog that lets the user pick which open checkpoint a chip unknown to
 * the round belongs to. The caller builds the class with every value and state holder the rows
 * need and then calls the instance like a composable. Each entry in offene becomes one
 * FremdChipZuordnungZeile, which gets the same services, callbacks and MutableState objects. Rows
 * and caller therefore read and write shared state, such as zuordnenOffen, errorMessage and
 * completed. The dialog itself changes only zuordnenOffen, through its close button.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

/**
 * Holds data only and keeps no state of its own. The MutableState and MutableIntState fields are
 * the caller's objects, passed by reference, so a write made in any row triggers recomposition
 * wherever the caller reads that state.
 */
internal class FremdChipZuordnungDialog(
    val offene: List<CheckpointDto>,
    val scope: CoroutineScope,
    val apiService: ApiService,
    val patrolId: Int,
    val fensterErfuellt: Boolean,
    val scannedIds: Set<Int>,
    val pausiert: Boolean,
    val detail: PatrolDetailDto,
    val sortedCheckpoints: List<CheckpointDto>,
    val letzterScanMs: MutableState<Long>,
    val localStore: LocalStore,
    val gson: Gson,
    val einteilungId: Int?,
    val context: Context,
    val onScannedChange: (Set<Int>) -> Unit,
    val syncEngine: SyncEngine,
    val pausenSekunden: Int,
    val eigenePausenSekunden: Int,
    val pauseSeit: Long,
    val runId: Int?,
    val onCompleted: () -> Unit,
    val onAbmelden: () -> Unit,
    val zuordnenOffen: MutableState<Boolean>,
    val fremderChipKennungen: MutableState<List<String>?>,
    val errorMessage: MutableState<String?>,
    val processingCheckpointId: MutableState<Int?>,
    val sitzungsScanZeiten: MutableState<Map<Int, String>>,
    val completed: MutableState<Boolean>,
    val abschlussRest: MutableIntState
) {
    /**
     * Being an operator lets call sites write dialog() inside a composable scope, so the class
     * behaves like a composable function with a fixed parameter set.
     */
    @Composable
    operator fun invoke() {
        Column(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Welcher Punkt ist das?", modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The help text promises that picking a row binds the chip for good and records
                // the point at once. Each FremdChipZuordnungZeile has to keep that promise.
                Text("Der gelesene Chip wird diesem Punkt dauerhaft zugeordnet und der Punkt sofort erfasst.", modifier = Modifier.padding(horizontal = 20.dp), color = textMuted, fontSize = 13.sp)

                // The 360 dp cap makes a long list scroll inside the dialog instead of pushing the
                // close button out of view.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp).padding(top = 6.dp)) {
                    // Keying by checkpoint id keeps each row's composition tied to its checkpoint
                    // when offene shrinks after an assignment. LazyColumn rejects duplicate keys,
                    // so every id in offene must be unique.
                    items(offene, key = { it.id }) { cp ->
                        FremdChipZuordnungZeile(cp, scope, apiService, patrolId, fensterErfuellt, scannedIds, pausiert, detail, sortedCheckpoints, letzterScanMs, localStore, gson, einteilungId, context, onScannedChange, syncEngine, pausenSekunden, eigenePausenSekunden, pauseSeit, runId, onCompleted, onAbmelden, zuordnenOffen, fremderChipKennungen, errorMessage, processingCheckpointId, sitzungsScanZeiten, completed, abschlussRest)
                    }
                    // Hint shown when there are no open checkpoints left to assign
                    if (offene.isEmpty()) { item { FremdChipZuordnungLeerHinweis() } }
                }

                // Closing only hides the dialog. fremderChipKennungen, errorMessage and the other
                // shared states keep whatever values they had.
                TextButton(onClick = { zuordnenOffen.value = false }, modifier = Modifier.align(Alignment.End).padding(end = 12.dp)) { FremdChipZuordnungSchliessenText() }
            }
    }
}
