/*
 * Launches MainActivity under Robolectric and drives it by its visible texts and by taps on the
 * game view, using the shared helpers for launching, clicking, idling and tapping world points.
 * Each test opens the game from Welcome. The tests cover hidden system bars, building a cannon, a
 * full first wave's pay, tower upgrade and sell buttons, game over and pause. They read the HUD
 * text and the engine's state side by side.
 */
package com.mirovel.beedefender

import android.view.WindowInsets
import android.view.WindowInsetsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the current activity's decor view.
     */
    private val root get() = controller.get().window.decorView
    private fun gameView() = gameView(root)

    @Before
    fun start() {
        controller = launch()
    }

    @Test
    fun startsWithBarsHiddenOnWelcomeAndPlayOpensTheGame() {
        val insets = controller.get().window.insetsController!!
        // Zero means no system bar type is requested visible, so the bars start hidden.
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        assertEquals(listOf("Bee Defender", "Play", "Shop", "Settings"), texts(root))
        openGame(root)
        assertEquals("Wave 1 of 20", textStarting(root, "Wave "))
        // A new game starts with 300 honey.
        assertEquals(300, gameView().engine.honey)
    }

    @Test
    fun tappingASpotAndItsBuildButtonBuildsACannon() {
        openGame(root)
        val view = gameView()
        tapToBuild(view, 1)
        assertEquals("Honey 200", textStarting(root, "Honey "))
        // Towers are keyed by the id of the spot they stand on.
        assertEquals(setOf(1), view.engine.towers.keys)
    }

    @Test
    fun aWaveIsKilledAndPaysHoneyAndHivePoints() {
        openGame(root)
        tapToBuild(gameView(), 1)
        click(root, "Start wave")
        // The Start wave button is gone while a wave runs.
        assertNull(textStarting(root, "Start wave"))
        val enemiesShown = mutableSetOf<String?>()
        // Up to 60 one-second steps, stopping once the HUD shows wave 2.
        repeat(60) {
            if (textStarting(root, "Wave 2") == null) {
                enemiesShown += textStarting(root, "Enemies ")
                idle(1.0)
            }
        }
        // The count follows the ants as they spawn and die.
        assertTrue(enemiesShown.size > 1 && null !in enemiesShown)
        assertNull(textStarting(root, "Enemies "))
        assertEquals("Wave 2 of 20", textStarting(root, "Wave "))
        assertEquals("Hive 20", textStarting(root, "Hive "))
        // 300 honey, less 100 for the cannon, plus the 40 the first wave pays.
        assertEquals("Honey 240", textStarting(root, "Honey "))
        assertEquals("Hive points 4", textStarting(root, "Hive points"))
    }

    @Test
    fun aTappedTowerShowsItsPricesAndTheViewsUpAndSellButtonsChangeIt() {
        val engine = openGame(root)
        val view = gameView()
        tapToBuild(view, 1)
        playWave(root, engine)
        val spot = engine.buildSpots().first { it.id == 1 }
        // Up and Sell sit 0.095 above the tower, 0.56 button sizes (0.072 of the height) either side.
        val side = 0.56f * 0.072f * 9f / 20f
        val buttonY = spot.y - 0.095f
        tapWorld(view, spot.x, spot.y)
        // Sell values of 70, 175 and 350 are 70% of the 100, 250 and 500 honey put into the tower
        // so far.
        assertEquals("Tower level 1, upgrade 150, sell 70", textStarting(root, "Tower "))
        tapWorld(view, spot.x - side, buttonY)
        assertEquals("Tower level 2, upgrade 250, sell 175", textStarting(root, "Tower "))
        // 240 honey less the 150 upgrade.
        assertEquals("Honey 90", textStarting(root, "Honey "))
        // A tap on the world's corner clears the selection.
        tapWorld(view, 0f, 0f)
        assertNull(textStarting(root, "Tower "))

        // Waves are played until the 250 honey for level 3 is there.
        while (engine.honey < 250) playWave(root, engine)
        tapWorld(view, spot.x, spot.y)
        tapWorld(view, spot.x - side, buttonY)
        assertEquals("Tower level 3, max, sell 350", textStarting(root, "Tower "))
        val honey = engine.honey
        // At level 3 Sell stands alone over the tower.
        tapWorld(view, spot.x, buttonY)
        assertNull(textStarting(root, "Tower "))
        assertEquals("Honey ${honey + 350}", textStarting(root, "Honey "))
    }

    @Test
    fun gameOverShowsTheHoneyEarnedAndNoStartWave() {
        val engine = openGame(root)
        tapToBuild(gameView(), 1)
        // A single cannon cannot hold forever, so the loop ends with the hive lost.
        while (!engine.gameOver) playWave(root, engine)
        assertTrue("Game over" in texts(root))
        assertEquals("Honey earned ${engine.honeyEarned}", textStarting(root, "Honey earned"))
        assertNull(textStarting(root, "Start wave"))
    }

    @Test
    fun pauseFreezesTheGameAndResumeContinuesIt() {
        openGame(root)
        val engine = gameView().engine
        click(root, "Start wave")
        idle(3.0)
        click(root, "Pause")
        assertTrue("Paused" in texts(root) && "Resume" in texts(root))
        // Distances are taken after the pause and compared after two more seconds of frames.
        val frozen = engine.enemies.map { it.distance }
        idle(2.0)
        assertEquals(frozen, engine.enemies.map { it.distance })

        click(root, "Resume")
        idle(1.0)
        assertNotEquals(frozen, engine.enemies.map { it.distance })

        // Leaving the activity disposes the composition and its effects.
        controller.pause().stop().destroy()
        // The destroyed composition's effect leaves the engine with no sound hook.
        assertNull(engine.onSoundEvent)
    }
}
