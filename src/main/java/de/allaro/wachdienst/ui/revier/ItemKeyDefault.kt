package de.allaro.wachdienst.ui.revier

/**
 * Standard-Schlüssel für Listeneinträge: kein eigener Schlüssel.
 */
object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Returning null means the entry has no key of its own, so the list falls back to
     * position-based identity.
     */
    override fun invoke(p1: Any?): Any? = null
}
