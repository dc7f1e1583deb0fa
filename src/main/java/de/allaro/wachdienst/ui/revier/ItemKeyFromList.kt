package de.allaro.wachdienst.ui.revier

/**
 * Liefert den Schlüssel des Eintrags an der angegebenen Position.
 */
class ItemKeyFromList(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must lie within items, otherwise an IndexOutOfBoundsException is thrown.
        return key(items[index])
    }
}
