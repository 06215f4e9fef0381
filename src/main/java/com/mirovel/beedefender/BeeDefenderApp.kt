package com.mirovel.beedefender

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.mirovel.beedefender.game.BeeDefenderGameView
import com.mirovel.beedefender.game.GameAudio
import com.mirovel.beedefender.game.GameEngine
import com.mirovel.beedefender.game.GameSoundEvent

/**
 * The app's single composable root: owns the audio and the current screen.
 */
@Composable
fun BeeDefenderApp() {
    val context = LocalContext.current
    val audio = remember { GameAudio(context).apply { playMenuMusic() } }
    DisposableEffect(audio) { AudioReleaseEffect(audio) }
    var screen by remember { mutableStateOf(Screen.Welcome) }

    fun show(next: Screen) {
        screen = next
        if (next == Screen.Game) audio.playGameplayMusic() else audio.playMenuMusic()
        // Leaving a paused game lets the new screen's music play.
        audio.resumeMusic()
    }

    when (screen) {
        Screen.Game -> GameScreen(audio, onMenu = { show(Screen.Welcome) })
        else -> Column {
            Text("Bee Defender")
            Button(onClick = { show(Screen.Game) }) { Text("Play") }
        }
    }
}

@Composable
private fun GameScreen(audio: GameAudio, onMenu: () -> Unit) {
    val engine = remember { GameEngine(0, 0, 0, 0, 0) }
    DisposableEffect(engine) {
        engine.onSoundEvent = audio::handle
        SoundEventDisposable(engine)
    }
    var ui by remember { mutableStateOf(engine.snapshot()) }
    var paused by remember { mutableStateOf(false) }

    fun setPaused(value: Boolean) {
        paused = value
        engine.paused = value
        if (value) {
            audio.handle(GameSoundEvent.PAUSE)
            audio.pauseMusic()
        } else {
            audio.handle(GameSoundEvent.RESUME)
            audio.resumeMusic()
        }
    }

    Column {
        Row {
            Text("Hive ${ui.hiveHealth}")
            Text("Honey ${ui.honey}")
            Text("Hive points ${ui.hivePoints}")
            Text("Diamonds ${ui.diamonds}")
            Text("Wave ${ui.waveNumber} of 20")
            if (ui.bossWarningActive) Text("Boss incoming!")
            if (!ui.waveInProgress) {
                Button(onClick = { engine.startWave(); ui = engine.snapshot() }) { Text("Start wave") }
            }
            Button(onClick = { setPaused(!paused) }) { Text(if (paused) "Resume" else "Pause") }
        }
        val message = when {
            ui.gameOver -> "Game over"
            ui.levelComplete -> "Level complete"
            paused -> "Paused"
            else -> null
        }
        if (message != null) {
            Row {
                Text(message)
                Button(onClick = {
                    engine.resetGame()
                    paused = false
                    audio.playGameplayMusic()
                    audio.resumeMusic()
                    ui = engine.snapshot()
                }) { Text("Retry") }
                Button(onClick = onMenu) { Text("Menu") }
            }
        }
        AndroidView(factory = { ctx -> BeeDefenderGameView(ctx, engine).apply { onSnapshot = { ui = it } } })
    }
}
