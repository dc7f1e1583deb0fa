package de.allaro.wachdienst.ui.revier

/**
 * Returns null for every item, so all items share one content type.
 */
object SchichtenItemsNoContentType: (Any?) -> Nothing? {
   override fun invoke(it: Any?): Nothing? {
      return null;
   }
}
