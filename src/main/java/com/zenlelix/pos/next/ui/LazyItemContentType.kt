/*
 * Turns a per-item content-type function into an index lookup over a fixed item list.
 */
package com.zenlelix.pos.next.ui

private class LazyItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {
  /**
   * Throws when index falls outside items.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
