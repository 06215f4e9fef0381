/*
 * Lists the sound cues passed to the audio handler, which maps each one to a loaded sample and
 * chooses its volume, repeat gap and any music change.
 */
package com.mirovel.beedefender.game

enum class GameSoundEvent {
    BUTTON_TAP,
    START_WAVE,
    BUILD_SELECT,
    BUILD_CANNON,
    UPGRADE,
    SELL,
    NOT_ENOUGH_HONEY,
    PAUSE,
    RESUME,
    CANNON_CHARGE,
    CANNON_FIRE_LV1,
    CANNON_FIRE_LV2,
    CANNON_FIRE_LV3,
    PROJECTILE_HIT,
    ENEMY_HIT,
    ANT_DEATH,
    BOSS_HIT,
    BOSS_DEATH,
    ENEMY_REACH_HIVE,
    BOSS_WARNING,
    BOSS_SPAWN,
    BOSS_ROAR,
    BOSS_PHASE_BREAK,
    WAVE_COMPLETE,
    HIVE_DAMAGE,
    LEVEL_COMPLETE,
    GAME_OVER,
    STAR_EARNED,
    REWARD_HONEY
}
