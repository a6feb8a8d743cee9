/*
 * Turns a per-item key function into an index lookup over a fixed item list.
 */
package com.zenlelix.pos.next.ui

private class LazyItemKey(
  private val key: (Any) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {
  /**
   * Throws when index falls outside items.
   */
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
