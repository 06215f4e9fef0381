/*
 * Describes a fixed tower slot: an id and its normalized board position.
 */
package com.mirovel.beedefender.game

data class GameBuildSpot(val id: Int, val x: Float, val y: Float)
