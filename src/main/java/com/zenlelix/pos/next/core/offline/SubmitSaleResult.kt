/*
 * Models a sale submission outcome: accepted with server order id, retry, or review.
 */
package com.zenlelix.pos.next.core.offline

sealed interface SubmitSaleResult {
    data class Accepted(val serverOrderId: String) : SubmitSaleResult
    data object RetryLater : SubmitSaleResult
    data object RequiresReview : SubmitSaleResult
}
