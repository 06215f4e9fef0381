/*
 * Plays sound effects through a shared SoundPool and one background music track through a
 * MediaPlayer, with separate on/off switches for each. Callers pass GameSoundEvent values to
 * handle, which picks a volume, drops repeats that come too close together and, for a few events,
 * also changes the music track. Every music request first records the wanted track and its looping
 * flag, so that re-enabling or resuming music can restart the latest request through switchMusic.
 * release frees both players and is meant to be the last call on the object.
 */
package com.mirovel.beedefender.game

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import com.mirovel.beedefender.R

class GameAudio(context: Context) {
    /**
     * The application context is kept instead of the passed one, so the players created later
     * never hold on to a shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * Up to 16 effects can sound at once, and the game-usage attributes route them as game audio.
     */
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(16)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * Every GameSoundEvent has exactly one sample here, loaded when the object is built. SoundPool
     * loads samples asynchronously, so a play issued before a load finishes may be silent. An
     * event without an entry would be skipped silently by playSfx.
     */
    private val soundIds: Map<GameSoundEvent, Int> = mapOf(
        GameSoundEvent.BUTTON_TAP to soundPool.load(appContext, R.raw.sfx_button_tap, 1),
        GameSoundEvent.START_WAVE to soundPool.load(appContext, R.raw.sfx_start_wave, 1),
        GameSoundEvent.BUILD_SELECT to soundPool.load(appContext, R.raw.sfx_build_select, 1),
        GameSoundEvent.BUILD_CANNON to soundPool.load(appContext, R.raw.sfx_build_cannon, 1),
        GameSoundEvent.UPGRADE to soundPool.load(appContext, R.raw.sfx_upgrade, 1),
        GameSoundEvent.SELL to soundPool.load(appContext, R.raw.sfx_sell, 1),
        GameSoundEvent.NOT_ENOUGH_HONEY to soundPool.load(appContext, R.raw.sfx_not_enough_honey, 1),
        GameSoundEvent.PAUSE to soundPool.load(appContext, R.raw.sfx_pause, 1),
        GameSoundEvent.RESUME to soundPool.load(appContext, R.raw.sfx_resume, 1),
        GameSoundEvent.CANNON_CHARGE to soundPool.load(appContext, R.raw.sfx_cannon_charge, 1),
        GameSoundEvent.CANNON_FIRE_LV1 to soundPool.load(appContext, R.raw.sfx_cannon_fire_lv1, 1),
        GameSoundEvent.CANNON_FIRE_LV2 to soundPool.load(appContext, R.raw.sfx_cannon_fire_lv2, 1),
        GameSoundEvent.CANNON_FIRE_LV3 to soundPool.load(appContext, R.raw.sfx_cannon_fire_lv3, 1),
        GameSoundEvent.PROJECTILE_HIT to soundPool.load(appContext, R.raw.sfx_projectile_hit, 1),
        GameSoundEvent.ENEMY_HIT to soundPool.load(appContext, R.raw.sfx_enemy_hit, 1),
        GameSoundEvent.ANT_DEATH to soundPool.load(appContext, R.raw.sfx_ant_death, 1),
        GameSoundEvent.BOSS_HIT to soundPool.load(appContext, R.raw.sfx_boss_hit, 1),
        GameSoundEvent.BOSS_DEATH to soundPool.load(appContext, R.raw.sfx_boss_death, 1),
        GameSoundEvent.ENEMY_REACH_HIVE to soundPool.load(appContext, R.raw.sfx_enemy_reach_hive, 1),
        GameSoundEvent.BOSS_WARNING to soundPool.load(appContext, R.raw.sfx_boss_warning, 1),
        GameSoundEvent.BOSS_SPAWN to soundPool.load(appContext, R.raw.sfx_boss_spawn, 1),
        GameSoundEvent.BOSS_ROAR to soundPool.load(appContext, R.raw.sfx_boss_roar, 1),
        GameSoundEvent.BOSS_PHASE_BREAK to soundPool.load(appContext, R.raw.sfx_boss_phase_break, 1),
        GameSoundEvent.WAVE_COMPLETE to soundPool.load(appContext, R.raw.sfx_wave_complete, 1),
        GameSoundEvent.HIVE_DAMAGE to soundPool.load(appContext, R.raw.sfx_hive_damage, 1),
        GameSoundEvent.LEVEL_COMPLETE to soundPool.load(appContext, R.raw.sfx_level_complete, 1),
        GameSoundEvent.GAME_OVER to soundPool.load(appContext, R.raw.sfx_game_over, 1),
        GameSoundEvent.STAR_EARNED to soundPool.load(appContext, R.raw.sfx_star_earned, 1),
        GameSoundEvent.REWARD_HONEY to soundPool.load(appContext, R.raw.sfx_reward_honey, 1)
    )

    /**
     * Holds the uptime of the last accepted play per event. An event that has not played yet reads
     * as 0 in playSfx.
     */
    private val lastPlayed = mutableMapOf<GameSoundEvent, Long>()
    /**
     * currentMusicRes is the resource the current player was created from, and is 0 before any
     * track has started.
     */
    private var musicPlayer: MediaPlayer? = null
    private var currentMusicRes: Int = 0
    /**
     * Holds the last requested track and looping flag, even when music is disabled or paused, so
     * it starts as the looping menu track.
     */
    private var desiredMusicRes: Int = R.raw.bgm_menu
    private var desiredLooping: Boolean = true
    /**
     * Set only by pauseMusic and cleared only by resumeMusic. While it is set, switchMusic records
     * requests but does not start playback.
     */
    private var musicPaused = false
    private var musicEnabled = true
    private var sfxEnabled = true

    /**
     * Turning music off pauses the player but keeps it, so turning it back on with the same
     * desired track continues from where it stopped, through the same-track branch of switchMusic.
     * If pauseMusic is in effect, enabling music only sets the flag, and resumeMusic starts
     * playback later.
     */
    fun setMusicEnabled(enabled: Boolean) {
        musicEnabled = enabled
        if (!enabled) {
            musicPlayer?.pause()
        } else if (!musicPaused) {
            switchMusic(desiredMusicRes, desiredLooping)
        }
    }

    /**
     * This only affects later plays; effects already sounding in the pool play to the end.
     */
    fun setSfxEnabled(enabled: Boolean) {
        sfxEnabled = enabled
    }

    /**
     * Each of these only records the request when music is off or paused. The victory and
     * game-over tracks play once, and the others loop.
     */
    fun playMenuMusic() = switchMusic(R.raw.bgm_menu, loop = true)

    fun playGameplayMusic() = switchMusic(R.raw.bgm_gameplay, loop = true)

    fun playBossMusic() = switchMusic(R.raw.bgm_boss, loop = true)

    fun playVictoryMusic() = switchMusic(R.raw.bgm_victory, loop = false)

    fun playGameOverMusic() = switchMusic(R.raw.bgm_game_over, loop = false)

    /**
     * The flag is set even when nothing is playing. A later track change, such as the boss music
     * started by handle, then waits for resumeMusic.
     */
    fun pauseMusic() {
        musicPaused = true
        if (musicPlayer?.isPlaying == true) musicPlayer?.pause()
    }

    /**
     * This restarts the desired track, which may differ from the paused one if a change arrived
     * while paused. In that case the paused player is stopped and a new one is created.
     */
    fun resumeMusic() {
        musicPaused = false
        if (musicEnabled) switchMusic(desiredMusicRes, desiredLooping)
    }

    /**
     * Most events play once at their defaultVolume. The listed events use fixed volumes instead
     * and may also change the music: a boss spawn switches to the boss track, and a completed wave
     * plays the honey reward cue and returns to gameplay music. A level complete or game over
     * switches to a one-shot track.
     */
    fun handle(event: GameSoundEvent) {
        when (event) {
            GameSoundEvent.BOSS_SPAWN -> {
                // This runs for every boss spawned. For the second and later bosses in a wave the
                // track already matches, so switchMusic only keeps it playing.
                playBossMusic()
                playSfx(event, 0.88f)
            }
            GameSoundEvent.BOSS_ROAR -> playSfx(event, 0.78f)
            GameSoundEvent.WAVE_COMPLETE -> {
                playSfx(event, 0.82f)
                playSfx(GameSoundEvent.REWARD_HONEY, 0.55f)
                playGameplayMusic()
            }
            GameSoundEvent.LEVEL_COMPLETE -> {
                playSfx(event, 0.92f)
                playVictoryMusic()
            }
            GameSoundEvent.GAME_OVER -> {
                playSfx(event, 0.92f)
                playGameOverMusic()
            }
            else -> playSfx(event, defaultVolume(event))
        }
    }

    /**
     * The request is recorded before the enabled and paused checks so it survives them. When the
     * same track is requested again and a player exists, only the looping flag is updated and
     * playback is restarted if it had stopped. Otherwise the old player is stopped and freed
     * before a new one is made.
     */
    private fun switchMusic(resId: Int, loop: Boolean) {
        desiredMusicRes = resId
        desiredLooping = loop
        if (!musicEnabled || musicPaused) return
        if (currentMusicRes == resId && musicPlayer != null) {
            musicPlayer?.isLooping = loop
            if (musicPlayer?.isPlaying != true) musicPlayer?.start()
            return
        }
        musicPlayer?.stop()
        musicPlayer?.release()
        // MediaPlayer.create returns null when it cannot prepare the resource. musicPlayer is then
        // null, so the next request for the same id goes through this creation branch again
        // instead of the same-track branch.
        musicPlayer = MediaPlayer.create(appContext, resId)?.apply {
            isLooping = loop
            // The boss track plays at 0.48 on both channels, and every other track at 0.42.
            setVolume(if (resId == R.raw.bgm_boss) 0.48f else 0.42f, if (resId == R.raw.bgm_boss) 0.48f else 0.42f)
            start()
        }
        currentMusicRes = resId
    }

    /**
     * This is a per-event throttle. For example, ENEMY_HIT has a 55 ms gap: after a play at 1000
     * ms, a request at 1030 is dropped and one at 1060 plays. Only accepted plays update
     * lastPlayed, so a steady burst 30 ms apart sounds every other time. Events with a 0 ms gap
     * are never dropped, because uptime never goes backwards.
     */
    private fun playSfx(event: GameSoundEvent, volume: Float) {
        if (!sfxEnabled) return
        val id = soundIds[event] ?: return
        val now = SystemClock.uptimeMillis()
        val minGap = minGapMs(event)
        val last = lastPlayed[event] ?: 0L
        if (now - last < minGap) return
        lastPlayed[event] = now
        // Each effect plays at priority 1 with no looping, at normal rate, and at the same volume
        // on both channels.
        soundPool.play(id, volume, volume, 1, 0, 1f)
    }

    // Minimum time in milliseconds between two plays of the same sound.
    private fun minGapMs(event: GameSoundEvent): Long = when (event) {
        GameSoundEvent.CANNON_FIRE_LV1,
        GameSoundEvent.CANNON_FIRE_LV2,
        GameSoundEvent.CANNON_FIRE_LV3 -> 70L
        GameSoundEvent.PROJECTILE_HIT,
        GameSoundEvent.ENEMY_HIT -> 55L
        GameSoundEvent.HIVE_DAMAGE -> 120L
        GameSoundEvent.CANNON_CHARGE -> 100L
        GameSoundEvent.ANT_DEATH -> 70L
        GameSoundEvent.BOSS_HIT -> 55L
        GameSoundEvent.ENEMY_REACH_HIVE -> 120L
        else -> 0L
    }

    /**
     * These volumes apply only to events that reach the else branch of handle. For example,
     * BUILD_CANNON and START_WAVE fall to the 0.68 default.
     */
    private fun defaultVolume(event: GameSoundEvent): Float = when (event) {
        GameSoundEvent.PROJECTILE_HIT -> 0.38f
        GameSoundEvent.ENEMY_REACH_HIVE -> 0.6f
        GameSoundEvent.ENEMY_HIT -> 0.34f
        GameSoundEvent.CANNON_CHARGE -> 0.28f
        GameSoundEvent.CANNON_FIRE_LV1 -> 0.46f
        GameSoundEvent.CANNON_FIRE_LV2 -> 0.52f
        GameSoundEvent.CANNON_FIRE_LV3 -> 0.60f
        GameSoundEvent.BUTTON_TAP -> 0.42f
        GameSoundEvent.ANT_DEATH -> 0.48f
        GameSoundEvent.BOSS_HIT -> 0.52f
        GameSoundEvent.HIVE_DAMAGE -> 0.70f
        GameSoundEvent.BOSS_PHASE_BREAK -> 0.82f
        GameSoundEvent.BOSS_DEATH,
        GameSoundEvent.BOSS_WARNING -> 0.85f
        else -> 0.68f
    }

    /**
     * The player reference is cleared, so a later music call goes through the creation branch of
     * switchMusic instead of touching the freed player.
     */
    fun release() {
        musicPlayer?.stop()
        musicPlayer?.release()
        musicPlayer = null
        soundPool.release()
    }
}
