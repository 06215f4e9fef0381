package com.mirovel.beedefender

/**
 * Every screen the app can show; exhaustive when expressions must handle each one.
 */
private enum class Screen {
    Welcome,
    LevelSelect,
    Settings,
    Shop,
    Game
}
