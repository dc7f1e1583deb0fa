/*
 * Handles a tap on a shift. A running one (laeuft) opens at once through onShiftStarted. Otherwise
 * all three psa flags are reset and the assignment becomes pending, so each confirmation starts
 * unticked.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.model.ShiftAssignmentDto

internal class SchichtWaehlen(
    private val laeuft: Boolean,
    private val onShiftStarted: (Int, String) -> Unit,
    private val assignment: ShiftAssignmentDto,
    private val psaAusweis: MutableState<Boolean>,
    private val psaKleidung: MutableState<Boolean>,
    private val psaAusruestung: MutableState<Boolean>,
    private val pendingAssignment: MutableState<ShiftAssignmentDto?>,
) : () -> Unit {
    override fun invoke() {
        if (laeuft) {
            onShiftStarted(assignment.id, assignment.shift.name)
        } else {
            psaAusweis.value = false
            psaKleidung.value = false
            psaAusruestung.value = false
            pendingAssignment.value = assignment
        }
    }
}
