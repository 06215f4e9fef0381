package com.mirovel.beedefender.game

/**
 * Reusable projectile. reset places it at its tower and aims it at targetId.
 */
class GameProjectile {
    var id: Int = 0
    var targetEnemyId: Int = -1
    var x: Float = 0f
    var y: Float = 0f
    var damage: Int = 0
    var towerLevel: Int = 1
    var angle: Float = 0f

    fun reset(id: Int, targetId: Int, x: Float, y: Float, damage: Int, level: Int) {
        this.id = id
        this.targetEnemyId = targetId
        this.x = x
        this.y = y
        this.damage = damage
        this.towerLevel = level
        this.angle = 0f
    }
}
