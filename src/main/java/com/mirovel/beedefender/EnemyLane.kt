package com.mirovel.beedefender

/**
 * There are only two lanes, and every EnemyState carries exactly one.
 */
private enum class EnemyLane { Top, Bottom }
