/*
 * Clears the engine's sound event callback when Compose disposes the effect that returns this
 * object.
 */
package com.mirovel.beedefender

import androidx.compose.runtime.DisposableEffectResult
import com.mirovel.beedefender.game.GameEngine

class SoundEventDisposable(private val engine: GameEngine) : DisposableEffectResult {
    override fun dispose() { engine.onSoundEvent = null }
}
