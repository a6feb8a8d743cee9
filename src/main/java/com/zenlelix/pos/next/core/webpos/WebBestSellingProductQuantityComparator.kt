/*
 * Orders best-selling products by quantity sold, highest first, by swapping the compareValues
 * arguments.
 */
package com.zenlelix.pos.next.core.webpos

internal object WebBestSellingProductQuantityComparator : Comparator<WebBestSellingProduct> {

    override fun compare(left: WebBestSellingProduct, right: WebBestSellingProduct): Int =
        compareValues(right.quantitySold, left.quantitySold)
}
