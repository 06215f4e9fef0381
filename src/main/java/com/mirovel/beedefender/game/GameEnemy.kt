package com.mirovel.beedefender.game

/**
 * Reusable enemy. reset starts it at the lane's beginning; with a positive redHpMax it carries
 * green hp (maxHp, lost first) above its red hp (redHpMax).
 */
class GameEnemy {
    var id: Int = 0
    var lane: GameLane = GameLane.TOP
    var distance: Float = 0f
    var hp: Int = 0
    var maxHp: Int = 0
    var greenHpMax: Int = 0
    var redHpMax: Int = 0
    var speed: Float = 0f
    var reward: Int = 0
    var hivePoints: Int = 0
    var hiveDamage: Int = 0
    var isBoss: Boolean = false
    var isDead: Boolean = false
    var deathTimer: Float = 0f
    var flashTimer: Float = 0f

    fun reset(
        id: Int,
        lane: GameLane,
        maxHp: Int,
        redHpMax: Int,
        speed: Float,
        reward: Int,
        hivePoints: Int,
        hiveDamage: Int,
        isBoss: Boolean
    ) {
        this.id = id
        this.lane = lane
        this.distance = 0f
        this.hp = maxHp + redHpMax
        this.maxHp = maxHp
        this.greenHpMax = maxHp
        this.redHpMax = redHpMax
        this.speed = speed
        this.reward = reward
        this.hivePoints = hivePoints
        this.hiveDamage = hiveDamage
        this.isBoss = isBoss
        this.isDead = false
        this.deathTimer = 0f
        this.flashTimer = 0f
    }
}
