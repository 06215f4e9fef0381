/*
 * Drives the menus of a Robolectric-launched MainActivity by their texts and checks navigation,
 * the audio switches, shop prices and refusals, and progress carried between games. The app's
 * GameAudio is reached through the engine's bound sound-event reference. Its private sound pool
 * and music fields are then read by reflection, so Robolectric's SoundPool shadow can count
 * playbacks per resource. Full games are played on the engine with playToTheEnd, and their rewards
 * are then read back on the menus.
 */
package com.mirovel.beedefender

import android.media.SoundPool
import android.widget.Switch
import com.mirovel.beedefender.game.GameAudio
import com.mirovel.beedefender.game.GameEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.jvm.internal.CallableReference

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val root get() = controller.get().window.decorView

    @Before
    fun start() {
        controller = launch()
    }

    /** The app's GameAudio, which the game hands its sound events to. */
    private fun audio(engine: GameEngine) = (engine.onSoundEvent as CallableReference).boundReceiver as GameAudio

    /**
     * Reads a private GameAudio field by name through reflection, cast to the type the caller
     * expects.
     */
    private fun <T> audioField(audio: GameAudio, name: String): T =
        @Suppress("UNCHECKED_CAST") (GameAudio::class.java.getDeclaredField(name).apply { isAccessible = true }.get(audio) as T)

    /**
     * Counts how often the sound pool has played the given resource, as the Robolectric shadow
     * records it.
     */
    private fun plays(audio: GameAudio, resId: Int) =
        shadowOf(audioField<SoundPool>(audio, "soundPool")).getResourcePlaybacks(resId).size

    private fun toMenu() = click(root, "Menu")

    @Test
    fun eachScreenIsReachedFromWelcomeAndBackReturns() {
        // Maps each Welcome button to a text that proves its screen is showing.
        val screens = mapOf("Play" to "World 1 - Level 1", "Shop" to "Damage level 0", "Settings" to "Sound effects")
        for ((button, shown) in screens) {
            click(root, button)
            assertTrue(shown in texts(root))
            click(root, "Back")
            assertEquals(listOf("Bee Defender", "Play", "Shop", "Settings"), texts(root))
        }
        val engine = openGame(root)
        // Three round trips of two taps each, plus Play and World 1 - Level 1, make 8 taps.
        assertEquals(8, plays(audio(engine), R.raw.sfx_button_tap))
    }

    @Test
    fun settingsSilenceAndRestoreMusicAndEffects() {
        click(root, "Settings")
        // Turns both music and effects off.
        allViews(root).filterIsInstance<Switch>().forEach { it.performClick() }
        idle(0.1)
        click(root, "Back")
        val audio = audio(openGame(root))
        click(root, "Pause")
        assertEquals(0, plays(audio, R.raw.sfx_pause))
        // With music off, the game's music request is held back, so the current track stays the
        // menu's.
        assertEquals(R.raw.bgm_menu, audioField<Int>(audio, "currentMusicRes"))

        toMenu()
        click(root, "Settings")
        val switches = allViews(root).filterIsInstance<Switch>()
        assertFalse(switches.any { it.isChecked })
        switches.forEach { it.performClick() }
        idle(0.1)
        click(root, "Back")
        // The first tap on Settings, before effects went off, and this Back.
        assertEquals(2, plays(audio, R.raw.sfx_button_tap))
        // Turning music back on restores the flag that GameAudio keeps.
        assertTrue(audioField(audio, "musicEnabled"))
    }

    @Test
    fun theShopSellsMasteriesForHivePointsAndRefusesWhatCannotBePaid() {
        click(root, "Shop")
        click(root, "Buy Damage for 50")
        // With 0 hive points the purchase is refused and the level stays at 0.
        assertTrue("Damage level 0" in texts(root) && "Hive points 0" in texts(root))
        click(root, "Back")

        playToTheEnd(openGame(root))
        toMenu()
        click(root, "Shop")
        // The hive points one full game with every spot built and upgraded earns.
        assertEquals("Hive points 1456", textStarting(root, "Hive points"))
        listOf(50, 100, 150, 200, 250).forEach { click(root, "Buy Damage for $it") }
        // Five levels cost 750, so 1456 - 750 = 706.
        assertEquals("Hive points 706", textStarting(root, "Hive points"))
        click(root, "Damage at max")
        // At level 5 the button buys nothing and the points stay at 706.
        assertTrue("Damage level 5" in texts(root) && "Hive points 706" in texts(root))
    }

    @Test
    fun progressCarriesIntoTheNextGame() {
        playToTheEnd(openGame(root))
        toMenu()
        click(root, "Shop")
        click(root, "Buy Damage for 50")
        click(root, "Back")

        val engine = openGame(root)
        // 1456 less the 50 spent, and the 2 diamonds from a 2-star finish.
        assertEquals(listOf(1406, 2), listOf(engine.hivePointsTotal, engine.diamondsTotal))
        engine.build(1)
        engine.startWave()
        while (engine.projectiles.isEmpty()) engine.update(1f / 60f)
        // Level-1 damage is 12, plus 2 for each damage mastery level.
        assertEquals(14, engine.projectiles.first().damage)
    }

    @Test
    fun starsComeFromTheHiveHealthLeft() {
        val first = openGame(root)
        val audio = audio(first)
        playToTheEnd(first)
        assertEquals(10, first.hiveHealth)
        assertTrue("Level complete: 2 stars" in texts(root))
        // One star sound per star earned.
        assertEquals(2, plays(audio, R.raw.sfx_star_earned))
        assertEquals(2, first.diamondsTotal)

        toMenu()
        click(root, "Shop")
        // Two levels of each mastery cost 3 x (50 + 100) = 450 hive points.
        listOf("Damage", "Range", "Fire rate").forEach { name -> listOf(50, 100).forEach { click(root, "Buy $name for $it") } }
        click(root, "Back")
        val second = openGame(root)
        playToTheEnd(second)
        assertEquals(20, second.hiveHealth)
        assertTrue("Level complete: 3 stars" in texts(root))
        // The same GameAudio is kept across games, so the 3 new star sounds add to the earlier 2.
        assertEquals(5, plays(audio, R.raw.sfx_star_earned))
        toMenu()
        click(root, "Play")
        assertTrue("Best: 3 stars" in texts(root))
        click(root, "Back")
        click(root, "Shop")
        // 2 diamonds from the first game plus 3 from the second.
        assertEquals("Diamonds 5", textStarting(root, "Diamonds"))
    }
}
