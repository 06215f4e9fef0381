/*
 * Releases the game audio when Compose disposes the effect that returns this object.
 */
package com.mirovel.beedefender

import androidx.compose.runtime.DisposableEffectResult
import com.mirovel.beedefender.game.GameAudio

class AudioReleaseEffect(private val audio: GameAudio) : DisposableEffectResult {
    override fun dispose() { audio.release() }
}
