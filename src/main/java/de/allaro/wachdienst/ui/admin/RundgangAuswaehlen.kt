/*
 * Callback object that selects its captured patrol and fills the shared checkpoint list from it.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

internal class RundgangAuswaehlen(
    private val rundgang: AdminPatrolDto,
    private val gewaehlt: MutableState<AdminPatrolDto?>,
    private val punkte: MutableState<List<AdminCheckpointDto>>
) : () -> Unit {
    override fun invoke() {
        gewaehlt.value = rundgang
        // sortedBy builds a new ascending list and is stable, so points with equal positions keep
        // their order.
        punkte.value = rundgang.checkpoints.sortedBy(AdminCheckpointDto::position)
    }
}
