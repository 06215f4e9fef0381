/*
 * Five screen constants, with ordinals in declaration order and Welcome first.
 */
package com.mirovel.beedefender

enum class Screen {
    Welcome,
    LevelSelect,
    Settings,
    Shop,
    Game
}
