package com.zenlelix.pos.next.ui

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
