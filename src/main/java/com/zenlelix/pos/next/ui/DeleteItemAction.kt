/*
 * Wraps a menu item and an id callback into a no-argument delete action.
 */
package com.zenlelix.pos.next.ui

internal class DeleteItemAction(private val onDelete: (String) -> Unit, private val product: DemoMenuItem) : () -> Unit {
    override fun invoke() = onDelete(product.id)
}
