package de.allaro.wachdienst.ui.revier

class SchichtenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>):
    (Int) -> Any? {
    /**
     * Content type for the item at this index. An index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items.get(index));
    }
}
