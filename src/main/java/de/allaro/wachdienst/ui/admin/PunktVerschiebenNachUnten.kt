/*
 * Callback object for one row of the checkpoint list. When invoked, it hands its captured index
 * and a step of +1 to verschieben, together with the shared scope, lists and flags.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

import kotlinx.coroutines.CoroutineScope

/**
 * The index is captured when the object is built and does not follow later changes to punkte.
 */
internal class PunktVerschiebenNachUnten(
    private val index: Int,
    private val scope: CoroutineScope,
    private val punkte: MutableState<List<AdminCheckpointDto>>,
    private val gewaehlt: MutableState<AdminPatrolDto?>,
    private val apiService: ApiService,
    private val fehler: MutableState<String?>,
    private val laedt: MutableState<Boolean>,
    private val rundgaenge: MutableState<List<AdminPatrolDto>>
) : () -> Unit {
    override fun invoke() {
        verschieben(
            scope,
            punkte,
            gewaehlt,
            apiService,
            fehler,
            laedt,
            rundgaenge,
            index,
            +1
        )
    }
}
