/*
 * Immutable build spot with an id and x, y coordinates, private to this file.
 */
package com.mirovel.beedefender

private data class BuildSpotData(
    val id: Int,
    val x: Float,
    val y: Float
)
