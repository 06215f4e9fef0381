/*
 * Names the two enemy routes; each one selects its own path polyline.
 */
package com.mirovel.beedefender.game

enum class GameLane {
    TOP,
    BOTTOM
}
