/*
 * Two lane values, Top and Bottom, stored in EnemyState.lane.
 */
package com.mirovel.beedefender

enum class EnemyLane { Top, Bottom }
