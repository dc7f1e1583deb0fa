package de.allaro.wachdienst.ui.revier

/**
 * Liefert den Inhaltstyp des Eintrags an der angegebenen Position.
 */
class ItemContentTypeFromList(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items; the result may be null when the entry has no content
        // type.
        return contentType(items[index])
    }
}
