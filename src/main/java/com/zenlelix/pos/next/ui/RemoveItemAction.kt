/*
 * Wraps a menu item and an id callback into a no-argument remove action.
 */
package com.zenlelix.pos.next.ui

internal class RemoveItemAction(private val onRemove: (String) -> Unit, private val product: DemoMenuItem) : () -> Unit {
    override fun invoke() = onRemove(product.id)
}
