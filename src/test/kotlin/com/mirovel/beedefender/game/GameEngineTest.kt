/*
 * Drives GameEngine directly with fixed 1/60-second steps and records every sound event it raises
 * in a list, so tests can check both state and sounds. The helpers tap spots through
 * handleWorldTap and run the engine until a time limit or a condition is reached. They cover honey
 * limits on building, upgrading, moving and selling between waves, boss warnings, losing the hive,
 * reset and completing wave 20.
 */
package com.mirovel.beedefender.game

import com.mirovel.beedefender.build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    private val events = mutableListOf<GameSoundEvent>()

    /**
     * Arguments follow GameEngine's order: hive points, diamonds, then damage, range and fire-rate
     * mastery; diamonds and fire rate stay 0.
     */
    private fun engine(initialHivePoints: Int = 0, damageMastery: Int = 0, rangeMastery: Int = 0) =
        GameEngine(initialHivePoints, 0, damageMastery, rangeMastery, 0).also { it.onSoundEvent = { e -> events.add(e) } }

    private fun GameEngine.tapSpot(spotId: Int) {
        val spot = buildSpots().first { it.id == spotId }
        handleWorldTap(spot.x, spot.y)
    }

    /**
     * The condition is checked before each step, so a condition already true runs no update at
     * all.
     */
    private fun GameEngine.run(seconds: Float, until: () -> Boolean = { false }) {
        var t = 0f
        while (t < seconds && !until()) {
            update(1f / 60f)
            t += 1f / 60f
        }
    }

    /**
     * The 300-second cap stops a wave that never ends from hanging the test.
     */
    private fun GameEngine.playWave() {
        startWave()
        run(300f) { !waveInProgress }
    }

    @Test
    fun buildIsRefusedWithTooLittleHoney() {
        val engine = engine()
        // Three cannons at 100 each spend all 300 starting honey.
        listOf(1, 2, 3).forEach { engine.build(it) }
        assertEquals(0, engine.honey)
        engine.build(4)
        assertEquals(setOf(1, 2, 3), engine.towers.keys)
        assertEquals(GameSoundEvent.NOT_ENOUGH_HONEY, events.last())
        // A refused build leaves no spot selected.
        assertNull(engine.selectedSpotId)
    }

    @Test
    fun betweenWavesATowerUpgradesMovesAndSellsButNotDuringAWave() {
        val engine = engine()
        engine.build(1)
        engine.tapSpot(1)
        engine.upgradeSelectedTower()
        // 200 honey less the 150 upgrade leaves 50.
        assertEquals(50, engine.honey)
        assertEquals(2, engine.towers.getValue(1).level)
        // Level 3 costs 250.
        engine.upgradeSelectedTower()
        assertEquals(2, engine.towers.getValue(1).level)
        assertEquals(GameSoundEvent.NOT_ENOUGH_HONEY, events.last())

        // Tapping an empty spot while a tower is selected moves that tower there.
        engine.tapSpot(2)
        assertEquals(setOf(2), engine.towers.keys)
        assertEquals(2, engine.selectedTowerId)

        engine.startWave()
        engine.tapSpot(2)
        engine.tapSpot(3)
        // During a wave taps neither move nor build.
        assertEquals(setOf(2), engine.towers.keys)
        engine.tapSpot(2)
        val honey = engine.honey
        engine.sellSelectedTower()
        // Selling is refused while the wave runs.
        assertEquals(honey, engine.honey)
        assertEquals(setOf(2), engine.towers.keys)

        engine.run(300f) { !engine.waveInProgress }
        engine.tapSpot(2)
        val afterWave = engine.honey
        engine.sellSelectedTower()
        // A level-2 tower sells for 175 between waves.
        assertEquals(afterWave + 175, engine.honey)
        assertTrue(engine.towers.isEmpty())
        // With nothing left selected, a second sell changes nothing.
        engine.sellSelectedTower()
        assertEquals(afterWave + 175, engine.honey)
    }

    @Test
    fun bossWavesWarnThenSpawnBosses() {
        // Large masteries let three towers clear every wave.
        val engine = engine(damageMastery = 50, rangeMastery = 100)
        listOf(1, 7, 8).forEach { engine.build(it) }
        repeat(4) { engine.playWave() }
        assertEquals(5, engine.waveNumber)
        events.clear()

        engine.startWave()
        engine.run(60f) { GameSoundEvent.BOSS_WARNING in events }
        assertTrue(engine.snapshot().bossWarningActive)
        assertFalse(engine.enemies.any { it.isBoss })
        // The boss arrives after the warning has lasted more than 1.9 and at most about 2.4
        // seconds.
        engine.run(1.9f)
        assertFalse(engine.enemies.any { it.isBoss })

        engine.run(0.5f)
        assertEquals(1, engine.enemies.count { it.isBoss })
        assertFalse(engine.snapshot().bossWarningActive)
        // drop(1) skips the BOSS_WARNING; the spawn sound then comes before the roar.
        assertEquals(listOf(GameSoundEvent.BOSS_SPAWN, GameSoundEvent.BOSS_ROAR), events.filter { it.name.startsWith("BOSS_") }.drop(1))
    }

    @Test
    fun enemiesAtTheHiveEndTheGameAndResetStartsAfresh() {
        val engine = engine(initialHivePoints = 7)
        engine.playWave()
        // With no towers, the first wave's four enemies reach the hive, and each one costs 1
        // health and raises one damage sound.
        assertEquals(16, engine.hiveHealth)
        assertEquals(4, events.count { it == GameSoundEvent.HIVE_DAMAGE })
        repeat(3) { engine.playWave() }
        assertTrue(engine.gameOver)
        assertEquals(0, engine.hiveHealth)
        assertEquals(GameSoundEvent.GAME_OVER, events.last())
        engine.startWave()
        engine.tapSpot(1)
        // After game over, Start wave and taps do nothing.
        assertFalse(engine.waveInProgress)
        assertNull(engine.selectedSpotId)

        engine.resetGame()
        // Reset restores full health, 300 honey and wave 1, and hive points equal the 7 the engine
        // was given.
        assertEquals(listOf(20, 300, 1, 7), listOf(engine.hiveHealth, engine.honey, engine.waveNumber, engine.hivePointsTotal))
        assertFalse(engine.gameOver)
        engine.startWave()
        assertTrue(engine.waveInProgress)
    }

    @Test
    fun theLevelIsCompleteAfterWave20() {
        val engine = engine(damageMastery = 200, rangeMastery = 100)
        listOf(1, 7, 8).forEach { engine.build(it) }
        repeat(19) { engine.playWave() }
        assertEquals(20, engine.waveNumber)
        assertFalse(engine.levelComplete)
        engine.playWave()
        assertTrue(engine.levelComplete)
        assertEquals(GameSoundEvent.LEVEL_COMPLETE, events.last())
        // The wave number stays at 20 once the level is complete, and no further wave starts.
        assertEquals(20, engine.waveNumber)
        engine.startWave()
        assertFalse(engine.waveInProgress)
    }
}
