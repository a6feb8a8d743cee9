/*
 * Two sale modes, each with the Thai title shown as the screen heading.
 */
package com.zenlelix.pos.next.ui

enum class MockSaleMode(val title: String) { Takeaway("โหมดกลับบ้าน"), DineIn("โหมดนั่งโต๊ะ") }
