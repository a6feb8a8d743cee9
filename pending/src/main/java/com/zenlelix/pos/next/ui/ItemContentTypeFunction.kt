package com.zenlelix.pos.next.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key function, but the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
