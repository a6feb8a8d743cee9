/*
 * Keeps one DiningDraft per string key in a Compose-observable map.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.mutableStateMapOf

internal class DiningWorkspace { val drafts = mutableStateMapOf<String, DiningDraft>() }
