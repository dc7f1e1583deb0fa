package de.allaro.wachdienst.ui.revier

class SchichtenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>):
    (Int) -> Any? {
    /**
     * Key for the item at this index. An index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return this.key.invoke(items.get(index));
    }
}
