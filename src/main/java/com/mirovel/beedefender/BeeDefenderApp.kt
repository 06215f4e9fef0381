/*
 * Switches between welcome, level-select, settings, shop and game screens, and keeps hive points,
 * diamonds, three mastery levels, best stars and the two audio switches in remembered state for as
 * long as the composition lives. Every screen change goes through show, which also swaps menu and
 * gameplay music, and every menu button plays a tap before its action. The game screen gets a
 * GameEngine built from the current progress and routes the engine's sound events to the shared
 * GameAudio. It mirrors the engine's snapshots into its HUD and grades stars when the level
 * completes. On Menu it hands the engine back, so its hive point and diamond totals replace the
 * app's.
 */
package com.mirovel.beedefender

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
 * Index order matches the masteries list and the damage, range and fire-rate arguments of
 * GameEngine.
 */
private val MASTERY_NAMES = listOf("Damage", "Range", "Fire rate")
/**
 * With prices of (level + 1) x 50, taking one mastery from 0 to 5 costs 50 + 100 + 150 + 200 + 250
 * = 750 hive points.
 */
private const val MAX_MASTERY = 5

/**
 * The app's single composable root: owns the audio, the current screen and the progress that
 * carries from one game to the next while the app runs.
 */
@Composable
fun BeeDefenderApp() {
    val context = LocalContext.current
    // Remembered, so one GameAudio serves the whole composition; menu music starts at once because
    // Welcome is the first screen.
    val audio = remember { GameAudio(context).apply { playMenuMusic() } }
    // Keyed on the remembered audio, so the effect is set up once and disposed only when
    // BeeDefenderApp leaves the composition.
    DisposableEffect(audio) { AudioReleaseEffect(audio) }
    var screen by remember { mutableStateOf(Screen.Welcome) }
    // Changed only by shop purchases and by copying the engine's total when the player returns to
    // the menu.
    var hivePoints by remember { mutableStateOf(0) }
    var diamonds by remember { mutableStateOf(0) }
    // Damage, range and fire-rate mastery levels, in GameEngine's order.
    val masteries = remember { mutableStateListOf(0, 0, 0) }
    // Only ever raised, through onStars, so it holds the best grade of any game played.
    var bestStars by remember { mutableStateOf(0) }
    // These two flags only drive the switches' display; the switches' callbacks also pass each
    // change to GameAudio.
    var musicOn by remember { mutableStateOf(true) }
    var sfxOn by remember { mutableStateOf(true) }

    fun show(next: Screen) {
        screen = next
        if (next == Screen.Game) audio.playGameplayMusic() else audio.playMenuMusic()
        // Leaving a paused game lets the new screen's music play.
        audio.resumeMusic()
    }

    // The tap sound plays even when onClick then does nothing, such as a refused shop purchase.
    @Composable
    fun MenuButton(label: String, onClick: () -> Unit) {
        Button(onClick = {
            audio.handle(GameSoundEvent.BUTTON_TAP)
            onClick()
        }) { Text(label) }
    }

    when (screen) {
        Screen.Welcome -> Column {
            Text("Bee Defender")
            MenuButton("Play") { show(Screen.LevelSelect) }
            MenuButton("Shop") { show(Screen.Shop) }
            MenuButton("Settings") { show(Screen.Settings) }
        }
        Screen.LevelSelect -> Column {
            Row {
                MenuButton("World 1 - Level 1") { show(Screen.Game) }
                Text("Best: $bestStars stars")
            }
            MenuButton("Back") { show(Screen.Welcome) }
        }
        Screen.Settings -> Column {
            Row {
                Text("Music")
                Switch(checked = musicOn, onCheckedChange = {
                    musicOn = it
                    audio.setMusicEnabled(it)
                })
            }
            Row {
                Text("Sound effects")
                Switch(checked = sfxOn, onCheckedChange = {
                    sfxOn = it
                    audio.setSfxEnabled(it)
                })
            }
            MenuButton("Back") { show(Screen.Welcome) }
        }
        Screen.Shop -> Column {
            Text("Hive points $hivePoints")
            Text("Diamonds $diamonds")
            MASTERY_NAMES.forEachIndexed { index, name ->
                val level = masteries[index]
                // The next level costs (level + 1) x 50.
                val price = (level + 1) * 50
                Row {
                    Text("$name level $level")
                    // At level 5 the label no longer shows a price, but the button still plays its
                    // tap sound.
                    MenuButton(if (level < MAX_MASTERY) "Buy $name for $price" else "$name at max") {
                        // Both checks must pass, otherwise nothing changes: with 0 hive points,
                        // "Buy Damage for 50" leaves level and points as they were.
                        if (level < MAX_MASTERY && hivePoints >= price) {
                            hivePoints -= price
                            masteries[index] = level + 1
                        }
                    }
                }
            }
            MenuButton("Back") { show(Screen.Welcome) }
        }
        // The engine's remember lives inside the Game branch, so leaving that screen drops it and
        // the next visit builds a fresh engine from the totals and masteries held then.
        Screen.Game -> GameScreen(
            audio,
            remember { GameEngine(hivePoints, diamonds, masteries[0], masteries[1], masteries[2]) },
            onStars = { bestStars = maxOf(bestStars, it) },
            onMenu = { engine ->
                hivePoints = engine.hivePointsTotal
                diamonds = engine.diamondsTotal
                show(Screen.Welcome)
            }
        )
    }
}

@Composable
private fun GameScreen(audio: GameAudio, engine: GameEngine, onStars: (Int) -> Unit, onMenu: (GameEngine) -> Unit) {
    // Keyed on the engine, so the sound hook is set once per engine, and the returned
    // SoundEventDisposable runs when GameScreen leaves the composition.
    DisposableEffect(engine) {
        engine.onSoundEvent = audio::handle
        SoundEventDisposable(engine)
    }
    // The HUD reads only this copy; it is refreshed after Start wave, after Retry and on every
    // snapshot the game view reports.
    var ui by remember { mutableStateOf(engine.snapshot()) }
    var paused by remember { mutableStateOf(false) }
    var stars by remember { mutableStateOf(0) }

    // Keeps the screen's flag and engine.paused in step, and pauses or resumes the music together
    // with them.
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
            if (ui.waveInProgress) Text("Enemies ${ui.enemyCount}")
            // Start wave is offered only between waves of a game that is still running.
            if (!ui.waveInProgress && !ui.gameOver && !ui.levelComplete) {
                Button(onClick = { engine.startWave(); ui = engine.snapshot() }) { Text("Start wave") }
            }
            Button(onClick = { setPaused(!paused) }) { Text(if (paused) "Resume" else "Pause") }
        }
        if (ui.selectedTowerId != null) {
            Text("Tower level ${ui.selectedTowerLevel}, ${ui.upgradeCost?.let { "upgrade $it" } ?: "max"}, sell ${ui.sellValue}")
        }
        // A finished game outranks a pause: game over shows first, then level complete, then
        // Paused.
        val message = when {
            ui.gameOver -> "Game over"
            ui.levelComplete -> "Level complete: $stars stars"
            paused -> "Paused"
            else -> null
        }
        if (message != null) {
            Row {
                Text(message)
                if (ui.gameOver || ui.levelComplete) Text("Honey earned ${ui.honeyEarned}")
                Button(onClick = {
                    engine.resetGame()
                    paused = false
                    stars = 0
                    audio.playGameplayMusic()
                    audio.resumeMusic()
                    ui = engine.snapshot()
                }) { Text("Retry") }
                Button(onClick = { onMenu(engine) }) { Text("Menu") }
            }
        }
        AndroidView(factory = { ctx ->
            BeeDefenderGameView(ctx, engine).apply {
                // The view keeps reporting snapshots while the level stays complete, so the stars
                // == 0 guard grades each run just once.
                onSnapshot = { snapshot ->
                    if (snapshot.levelComplete && stars == 0) {
                        // Stars come from the hive health left: 3 at full (20), 2 at 10 or more.
                        stars = when {
                            // A hive left at 20 gives 3 stars, one at 10 to 19 gives 2, and one at
                            // 9 or less gives 1.
                            snapshot.hiveHealth >= 20 -> 3
                            snapshot.hiveHealth >= 10 -> 2
                            else -> 1
                        }
                        // One star sound plays per star, and the same count is granted as
                        // diamonds, so 2 stars add 2 diamonds.
                        repeat(stars) { audio.handle(GameSoundEvent.STAR_EARNED) }
                        engine.grantDiamonds(stars)
                        onStars(stars)
                    }
                    ui = snapshot
                }
            }
        })
    }
}
