/*
 * Holds a short-lived hit flash: a position and a life counting down from 0.24 seconds.
 */
package com.mirovel.beedefender.game

class GameHitEffect {
    var x: Float = 0f
    var y: Float = 0f
    var life: Float = 0f
    var maxLife: Float = 0.24f

    fun reset(x: Float, y: Float) {
        this.x = x
        this.y = y
        this.life = maxLife
    }
}
