package com.mirovel.beedefender.game

/**
 * What the HUD shows of the engine, taken by GameEngine.snapshot().
 */
data class GameUiSnapshot(
    val hiveHealth: Int,
    val honey: Int,
    val hivePoints: Int,
    val diamonds: Int,
    val waveNumber: Int,
    val waveInProgress: Boolean,
    val nextWaveCountdown: Int,
    val gameOver: Boolean,
    val levelComplete: Boolean,
    val bossWarningActive: Boolean,
    val selectedTowerId: Int?,
    val selectedTowerLevel: Int,
    val upgradeCost: Int?,
    val sellValue: Int,
    val honeyEarned: Int,
    val enemyCount: Int,
    val projectileCount: Int
)
