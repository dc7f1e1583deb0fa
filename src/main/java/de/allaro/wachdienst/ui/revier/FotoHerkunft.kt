package de.allaro.wachdienst.ui.revier

/**
 * Herkunft eines aufgenommenen Fotos.
 */
sealed interface FotoHerkunft {

    /** Das Foto wurde bei einem anderen Objekt aufgenommen. */
    data class AnderesObjekt(
        /** Das Objekt, bei dem tatsächlich aufgenommen wurde. */
        val zuordnung: FotoZuordnung,
    ) : FotoHerkunft

    /** Herkunft unbekannt ([meter] in Metern). */
    data class Unbekannt(val meter: Int) : FotoHerkunft
}
