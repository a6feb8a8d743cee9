package com.zenlelix.pos.next.core.update

/**
 * phase is idle, checking, current (no newer stable build), downloading, ready (downloaded and
 * checked) or failed; versionName is the release's once one is found.
 */
data class NativeApkUpdateState(
    val phase: String = "idle",
    val versionName: String = "",
)
