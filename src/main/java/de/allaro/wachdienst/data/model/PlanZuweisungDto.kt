/*
 * Links one user, by id and name, to a shift on a date given as a string.
 */
package de.allaro.wachdienst.data.model

data class PlanZuweisungDto(
    val id: Int,
    val shiftId: Int,
    val userId: Int,
    val userName: String,
    val date: String
)
