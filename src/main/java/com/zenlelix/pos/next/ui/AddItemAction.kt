/*
 * Wraps a menu item and an id callback into a no-argument add action.
 */
package com.zenlelix.pos.next.ui

internal class AddItemAction(private val onAdd: (String) -> Unit, private val product: DemoMenuItem) : () -> Unit {
    override fun invoke() = onAdd(product.id)
}
