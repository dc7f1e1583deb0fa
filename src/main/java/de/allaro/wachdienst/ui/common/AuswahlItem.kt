package de.allaro.wachdienst.ui.common

/**
 * Ein Eintrag einer Auswahl.
 *
 * @param key interner Schlüssel (nicht der Anzeigename)
 * @param label Anzeigename
 * @param icon optionales Symbol-Etikett
 * @param highlighted Eintrag wird hervorgehoben
 */
data class AuswahlItem(
    val key: String,
    val label: String,
    val icon: String? = null,
    val highlighted: Boolean = false
)
