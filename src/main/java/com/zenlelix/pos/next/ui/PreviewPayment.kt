/*
 * The two payment methods a preview sale can choose between.
 */
package com.zenlelix.pos.next.ui

enum class PreviewPayment { Cash, Transfer }
