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
    private val root get() = controller.get().window.decorView
    private fun gameView() = gameView(root)

    @Before
    fun start() {
        controller = launch()
    }

    @Test
    fun startsWithBarsHiddenOnWelcomeAndPlayOpensTheGame() {
        val insets = controller.get().window.insetsController!!
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        assertEquals(listOf("Bee Defender", "Play", "Shop", "Settings"), texts(root))
        openGame(root)
        assertEquals("Wave 1 of 20", textStarting(root, "Wave "))
        assertEquals(300, gameView().engine.honey)
    }

    @Test
    fun tappingASpotAndItsBuildButtonBuildsACannon() {
        openGame(root)
        val view = gameView()
        tapToBuild(view, 1)
        assertEquals("Honey 200", textStarting(root, "Honey "))
        assertEquals(setOf(1), view.engine.towers.keys)
    }

    @Test
    fun aWaveIsKilledAndPaysHoneyAndHivePoints() {
        openGame(root)
        tapToBuild(gameView(), 1)
        click(root, "Start wave")
        assertNull(textStarting(root, "Start wave"))
        repeat(60) { if (textStarting(root, "Wave 2") == null) idle(1.0) }
        assertEquals("Wave 2 of 20", textStarting(root, "Wave "))
        assertEquals("Hive 20", textStarting(root, "Hive "))
        assertEquals("Honey 240", textStarting(root, "Honey "))
        assertEquals("Hive points 4", textStarting(root, "Hive points"))
    }

    @Test
    fun pauseFreezesTheGameAndResumeContinuesIt() {
        openGame(root)
        val engine = gameView().engine
        click(root, "Start wave")
        idle(3.0)
        click(root, "Pause")
        assertTrue("Paused" in texts(root) && "Resume" in texts(root))
        val frozen = engine.enemies.map { it.distance }
        idle(2.0)
        assertEquals(frozen, engine.enemies.map { it.distance })

        click(root, "Resume")
        idle(1.0)
        assertNotEquals(frozen, engine.enemies.map { it.distance })

        // Leaving the activity disposes the composition and its effects.
        controller.pause().stop().destroy()
        assertNull(engine.onSoundEvent)
    }
}
