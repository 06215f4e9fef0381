/*
 * Checks GameAudio's throttling of a repeated sound, the effects switch and the music switch under
 * Robolectric. Each test reads private fields by reflection and counts plays through the SoundPool
 * shadow.
 */
package com.mirovel.beedefender.game

import android.media.SoundPool
import com.mirovel.beedefender.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameAudioTest {
    private val audio = GameAudio(RuntimeEnvironment.getApplication())

    /**
     * Reads a private GameAudio field by name; the !! fails the test if the field is null.
     */
    private fun field(name: String): Any =
        GameAudio::class.java.getDeclaredField(name).apply { isAccessible = true }.get(audio)!!

    private fun plays(resId: Int) = shadowOf(field("soundPool") as SoundPool).getResourcePlaybacks(resId).size

    @Test
    fun aSoundIsThrottledWithinItsGap() {
        audio.handle(GameSoundEvent.CANNON_FIRE_LV1)
        // 69 ms after the first shot the second is still inside the gap and is dropped; one
        // millisecond more, at 70 ms, it plays.
        ShadowSystemClock.advanceBy(Duration.ofMillis(69))
        audio.handle(GameSoundEvent.CANNON_FIRE_LV1)
        assertEquals(1, plays(R.raw.sfx_cannon_fire_lv1))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        audio.handle(GameSoundEvent.CANNON_FIRE_LV1)
        assertEquals(2, plays(R.raw.sfx_cannon_fire_lv1))
    }

    @Test
    fun effectsOffAreSilent() {
        audio.setSfxEnabled(false)
        audio.handle(GameSoundEvent.BUTTON_TAP)
        assertEquals(0, plays(R.raw.sfx_button_tap))
        audio.setSfxEnabled(true)
        audio.handle(GameSoundEvent.BUTTON_TAP)
        assertEquals(1, plays(R.raw.sfx_button_tap))
    }

    @Test
    fun aMusicRequestWhileMusicIsOffPlaysWhenItIsOn() {
        audio.playMenuMusic()
        audio.setMusicEnabled(false)
        audio.handle(GameSoundEvent.BOSS_SPAWN)
        // While music is off the boss request leaves the menu track current; turning music on
        // starts the requested boss track.
        assertEquals(R.raw.bgm_menu, field("currentMusicRes"))
        audio.setMusicEnabled(true)
        assertEquals(R.raw.bgm_boss, field("currentMusicRes"))
    }
}
