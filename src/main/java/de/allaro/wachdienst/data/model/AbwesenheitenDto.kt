/*
 * Groups the absence list, the absence types and a nullable UrlaubskontoDto.
 */
package de.allaro.wachdienst.data.model

data class AbwesenheitenDto(
    val abwesenheiten: List<AbwesenheitDto>,
    val arten: List<AbwesenheitsartDto>,
    val urlaubskonto: UrlaubskontoDto?,
)
