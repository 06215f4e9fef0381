/*
 * Holds the mutable state of one tower: its spot, its level starting at 1, its target ids (-1 for
 * none), and its firing stage and timers.
 */
package com.mirovel.beedefender.game

class GameTower(var spotId: Int, var level: Int = 1) {
    var aimAngle: Float = 180f
    var targetEnemyId: Int = -1
    var targetScanTimer: Float = 0f
    var pendingTargetId: Int = -1
    var fireStage: Int = 0
    var cooldownTimer: Float = 0f
    var stageTimer: Float = 0f
}
