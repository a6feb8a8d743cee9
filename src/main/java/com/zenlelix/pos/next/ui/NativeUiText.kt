/*
 * Composable lookup of a UI string in the current language; reading the shared state makes callers
 * recompose when the language changes.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun nativeUiText(key: String, fallback: String): String {
    val context = LocalContext.current
    val language by NativeUiLanguage.state(context)
    return NativeUiLanguage.text(language, key, fallback)
}
