/*
 * Enumerates the two tender kinds, CASH and BANK_TRANSFER.
 */
package com.zenlelix.pos.next.core.pos

enum class TenderKind {
  CASH,
  BANK_TRANSFER
}
