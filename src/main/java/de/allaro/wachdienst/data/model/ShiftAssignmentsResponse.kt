/*
 * Holds a list of shift assignments in its single field, data.
 */
package de.allaro.wachdienst.data.model

data class ShiftAssignmentsResponse(
    val data: List<ShiftAssignmentDto>,
)
