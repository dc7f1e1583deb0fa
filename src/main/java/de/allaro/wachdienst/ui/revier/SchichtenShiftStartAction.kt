package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.model.ShiftAssignmentDto

internal class SchichtenShiftStartAction(
    private val laeuft: Boolean,
    private val onShiftStarted: (Int, String) -> Unit,
    private val assignment: ShiftAssignmentDto,
    private val psaAusweis: MutableState<Boolean>,
    private val psaKleidung: MutableState<Boolean>,
    private val psaAusruestung: MutableState<Boolean>,
    private val pendingAssignment: MutableState<ShiftAssignmentDto?>,
) : () -> Unit {
    /**
     * A running shift is reported as started at once. Otherwise a new start clears all three PSA
     * checks and marks the assignment as pending.
     */
    override fun invoke() {
        if (this.laeuft) {
            this.onShiftStarted(this.assignment.id, this.assignment.shift.name)
        } else {
            // Reset before pendingAssignment is set, so checks from an earlier attempt never carry
            // over.
            this.psaAusweis.value = false
            this.psaKleidung.value = false
            this.psaAusruestung.value = false
            this.pendingAssignment.value = this.assignment
        }
    }
}
