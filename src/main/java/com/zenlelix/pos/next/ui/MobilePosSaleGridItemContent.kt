/*
 * Draws one product card in the sale grid and wires its two tap actions. For the item at the given
 * index, it reads the cart quantity and passes two handler objects built from shared session,
 * cart, held-bill, discount, option-config and notice state. The add handler receives the full
 * set. The options handler receives only the session, product, notice and option-loading state.
 * Both handlers are created inside remember, so recompositions reuse them until one of the listed
 * keys changes.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is state or a service owned by the caller. This class only reads the cart quantity
 * and forwards the references to the handlers, which can change them.
 */
class MobilePosSaleGridItemContent(
    private val items: List<DemoMenuItem>,
    private val cart: SnapshotStateMap<String, Int>,
    private val liveSession: WebPosSession,
    private val activeHeldIdState: MutableState<String?>,
    private val heldIoBusyState: MutableState<Boolean>,
    private val discountState: MutableState<PosDiscount>,
    private val scope: CoroutineScope,
    private val holdStore: NativeHeldBillStore,
    private val heldDraftsState: MutableState<List<NativeHeldBillStore.Draft>>,
    private val configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    private val configuredPrices: SnapshotStateMap<String, Long>,
    private val optionConfigsState: MutableState<Map<String, NativeProductOptionConfig>>,
    private val liveProducts: List<WebPosProduct>,
    private val optionsLoadingState: MutableState<Boolean>,
    private val optionLoadErrorState: MutableState<Boolean>,
    private val editingProductIdState: MutableState<String?>,
    private val noticeState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, idx: Int) {
                    // idx must be a valid position in items, or the lookup throws.
                    val item = items[idx]
                    // quantity falls back to 0 for items not in the cart. For example, a cart of
                    // {"a" to 2} gives 2 for item a and 0 for any other item.
                    DemoProductCard(
                        item = item,
                        quantity = cart[item.id] ?: 0,
                        onAdd = remember(
                            liveSession, activeHeldIdState, heldIoBusyState, discountState, scope, holdStore,
                            heldDraftsState, cart, configuredSelections, configuredPrices, item, optionConfigsState,
                            liveProducts, optionsLoadingState, optionLoadErrorState, editingProductIdState
                        ) {
                            // item is one of the remember keys, so when a grid slot is rebound to
                            // a different product, a fresh handler is built instead of reusing the
                            // one made for the previous product.
                            ProductTapHandler(
                                liveSession = liveSession,
                                product = item,
                                liveProducts = liveProducts,
                                cart = cart,
                                scope = scope,
                                configuredSelections = configuredSelections,
                                activeHeldId = activeHeldIdState,
                                heldIoBusy = heldIoBusyState,
                                discount = discountState,
                                holdStore = holdStore,
                                notice = noticeState,
                                heldDrafts = heldDraftsState,
                                configuredPrices = configuredPrices,
                                optionConfigs = optionConfigsState,
                                optionsLoading = optionsLoadingState,
                                optionLoadError = optionLoadErrorState,
                                editingProductId = editingProductIdState
                            )
                        },
                        onOptions = remember(
                            liveSession, optionsLoadingState, optionLoadErrorState, optionConfigsState, item,
                            editingProductIdState
                        ) {
                            // This handler is remembered against a narrower key set than the add
                            // handler. Changes to the cart, discount or held-bill state do not
                            // rebuild it.
                            ProductTapFallbackHandler(
                                liveSession = liveSession,
                                product = item,
                                notice = noticeState,
                                optionsLoading = optionsLoadingState,
                                optionLoadError = optionLoadErrorState,
                                optionConfigs = optionConfigsState,
                                editingProductId = editingProductIdState
                            )
                        }
                    )
                }
}
