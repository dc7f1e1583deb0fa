package de.allaro.wachdienst.data.model

/** Ein Eintrag eines Interventions-Katalogs (z. B. ein Alarmgrund). */
data class CatalogEntryDto(
    val key: String,
    val label: String,
)
