package de.allaro.wachdienst.ui.revier

import de.allaro.wachdienst.data.model.ShiftObjektDto

/**
 * Eine Zeile der Objektliste: Trenner oder Objekt. Jede Zeile trägt
 * einen stabilen [schluessel] für die Liste.
 */
internal sealed interface Listenzeile {
    /**
     * Keys must be unique across the whole list, so each kind gets its own prefix and a divider
     * and an object with the same id never collide.
     */
    val schluessel: String

    /**
     * The id is only used for the key; two dividers with the same id would give duplicate keys.
     */
    data class Trenner(val id: Int, val name: String) : Listenzeile {
        override val schluessel: String
            get() = "t$id"
    }

    /**
     * The key depends only on the object's id, so a changed object keeps its list position and
     * state.
     */
    data class Punkt(val objekt: ShiftObjektDto) : Listenzeile {
        override val schluessel: String
            get() = "o${objekt.id}"
    }
}
