package com.mirovel.beedefender.game

/**
 * Width to height of 20 by 9, about 2.22.
 */
const val GAME_WORLD_ASPECT = 20f / 9f
