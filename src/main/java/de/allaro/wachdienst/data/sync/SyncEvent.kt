/*
 * Sealed set of sync outcomes: a completed intervention's id, or a failure message.
 */
package de.allaro.wachdienst.data.sync

sealed interface SyncEvent {
    data class InterventionCompleted(val interventionId: Int) : SyncEvent
    data class Failed(val message: String) : SyncEvent
}
