/*
 * Immutable tower record keyed by build spot id, with level defaulting to one.
 */
package com.mirovel.beedefender

private data class TowerPlacement(val spotId: Int, val level: Int = 1)
