package de.allaro.wachdienst.ui.revier

/** Das Objekt, bei dem ein Foto tatsächlich aufgenommen wurde. */
data class FotoZuordnung(
    val siteId: Int,
    val name: String,
    val meterZumZiel: Int,
)
