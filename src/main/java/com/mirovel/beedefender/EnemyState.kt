/*
 * Immutable enemy record, private to this file; flash and death tick counters default to zero and
 * isDead to false.
 */
package com.mirovel.beedefender

private data class EnemyState(
    val id: Int,
    val lane: EnemyLane,
    val distance: Float,
    val hp: Int,
    val maxHp: Int,
    val speed: Float,
    val reward: Int,
    val hivePoints: Int,
    val hiveDamage: Int,
    val isBoss: Boolean = false,
    val flashTicks: Int = 0,
    val deadTicks: Int = 0,
    val isDead: Boolean = false,
)
