package com.mirovel.beedefender.game

/**
 * A position in the normalized 0..1 world space.
 */
data class GamePoint(val x: Float, val y: Float)
