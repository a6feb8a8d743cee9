/*
 * Index lookup that gives a null content type for every item.
 */
package com.zenlelix.pos.next.ui

private object NoContentType : (Int) -> Any? {
  override fun invoke(index: Int): Any? = null
}
