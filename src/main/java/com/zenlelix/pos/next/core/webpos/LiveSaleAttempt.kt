/*
 * Holds one live sale attempt with its stage, optional JSON payload and amounts, and turns the
 * payload and amounts into receipt lines and Satang values when they are present.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import org.json.JSONObject

data class LiveSaleAttempt(
  val id: String,
  val orderId: String?,
  val orderNo: String?,
  val stage: String,
  val payloadJson: String?,
  val totalSatang: Long?,
  val receivedSatang: Long?,
  val createdAtMs: Long,
  val paymentMethod: String = "cash",
) {
  /**
   * Reads the payload's "lines" array all or nothing: a null payload, bad JSON or any failing
   * field yields null rather than a partial list. Optional text that is blank or the literal
   * "null" becomes null.
   */
  fun linesOrNull(): List<DemoReceiptLine>? = runCatching {
    val array = JSONObject(payloadJson.orEmpty()).getJSONArray("lines")
    List(array.length()) { index ->
      val item = array.getJSONObject(index)
      DemoReceiptLine(
        item.getString("product_id"),
        item.getString("name"),
        item.getInt("quantity"),
        Satang.of(item.getLong("unit_price_satang")),
        item.optString("cart_line_id").takeIf { it.isNotBlank() && it != "null" },
        item.optString("native_choice_json").takeIf { it.isNotBlank() && it != "null" },
        item.optString("notes").takeIf { it.isNotBlank() && it != "null" },
      )
    }
  }.getOrNull()
  fun receivedOrNull(): Satang? = receivedSatang?.let { Satang.of(it) }
  fun totalOrNull(): Satang? = totalSatang?.let { Satang.of(it) }
}
