/*
 * Immutable projectile that targets an enemy by id; damage defaults to 10.
 */
package com.mirovel.beedefender

import androidx.compose.ui.geometry.Offset

private data class ProjectileState(
    val id: Int,
    val targetEnemyId: Int,
    val position: Offset,
    val damage: Int = 10
)
