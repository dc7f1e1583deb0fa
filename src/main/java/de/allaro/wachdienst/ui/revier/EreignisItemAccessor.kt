package de.allaro.wachdienst.ui.revier

/** Schlüsselzugriff über den Index der Items. */
class EreignisItemAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
