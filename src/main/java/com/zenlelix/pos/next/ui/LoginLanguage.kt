/*
 * Defines three language choices; their declaration order fixes the ordinals, with Thai as 0.
 */
package com.zenlelix.pos.next.ui

enum class LoginLanguage { Thai, English, Lao }
