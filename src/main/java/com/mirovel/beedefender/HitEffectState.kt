/*
 * Immutable hit effect at a position that starts with seven ticks left by default.
 */
package com.mirovel.beedefender

import androidx.compose.ui.geometry.Offset

private data class HitEffectState(
    val id: Int,
    val position: Offset,
    val ticksLeft: Int = 7,
)
