package de.allaro.wachdienst.ui.revier

/** Liefert für jedes Item null. */
object EreignisItemKeyNull : (Any?) -> Any? {
    /**
     * Every item gets key null.
     */
    override fun invoke(item: Any?): Any? = null
}
