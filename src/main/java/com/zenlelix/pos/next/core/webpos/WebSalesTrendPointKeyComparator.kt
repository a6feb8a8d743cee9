/*
 * Orders sales trend points by their key in ascending natural order.
 */
package com.zenlelix.pos.next.core.webpos

internal object WebSalesTrendPointKeyComparator : Comparator<WebSalesTrendPoint> {

    override fun compare(left: WebSalesTrendPoint, right: WebSalesTrendPoint): Int =
        compareValues(left.key, right.key)
}
