package com.mirovel.beedefender

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirovel.beedefender.game.BeeDefenderGameView
import com.mirovel.beedefender.game.GameEngine
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Starts MainActivity as the launcher does. Frames come every 15 ms of the test clock: the game
 * view asks for a frame on every frame, which an unpaused Choreographer would run without end.
 */
fun launch(): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Every view under root, depth first. */
fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

fun texts(root: View): List<String> = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }

/** The text on screen that starts with prefix, such as "Honey 300" for "Honey ". */
fun textStarting(root: View, prefix: String): String? = texts(root).firstOrNull { it.startsWith(prefix) }

/** Clicks the button that shows text, as a user's tap does. */
fun click(root: View, text: String) {
    val label = allViews(root).filterIsInstance<TextView>().first { it.text.toString() == text }
    (label.parent as View).performClick()
    idle(0.1)
}

/** Lets the main thread run for the given seconds, one 15 ms frame at a time. */
fun idle(seconds: Double) {
    repeat((seconds / 0.015).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)) }
}

/**
 * A finger's tap at the world point (nx, ny) of a 20:9 world letterboxed in view. Robolectric's
 * window draws no frames, so one is drawn first, as the screen shows it before the finger lands:
 * the view's Up and Sell buttons take touches where its last draw put them.
 */
fun tapWorld(view: View, nx: Float, ny: Float) {
    view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    val w = view.width.toFloat()
    val h = view.height.toFloat()
    val worldW = minOf(w, h * 20f / 9f)
    val worldH = worldW * 9f / 20f
    val x = (w - worldW) / 2f + nx * worldW
    val y = (h - worldH) / 2f + ny * worldH
    val now = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
    idle(0.1)
}

/** A finger's taps on the game view: the build spot, then its build button. */
fun tapToBuild(view: BeeDefenderGameView, spotId: Int) {
    val spot = view.engine.buildSpots().first { it.id == spotId }
    val button = view.engine.buildButtonCenter(spot)
    tapWorld(view, spot.x, spot.y)
    tapWorld(view, button.x, button.y)
}

/** The same two taps, handed to the engine directly. */
fun GameEngine.build(spotId: Int) {
    val spot = buildSpots().first { it.id == spotId }
    val button = buildButtonCenter(spot)
    handleWorldTap(spot.x, spot.y)
    handleWorldTap(button.x, button.y)
}

fun gameView(root: View) = allViews(root).filterIsInstance<BeeDefenderGameView>().single()

/** From Welcome to the game of the one level. */
fun openGame(root: View): GameEngine {
    click(root, "Play")
    click(root, "World 1 - Level 1")
    return gameView(root).engine
}

/** Taps Start wave, plays the wave out on the engine at once, then lets the screen catch up. */
fun playWave(root: View, engine: GameEngine) {
    click(root, "Start wave")
    while (engine.waveInProgress) engine.update(1f / 60f)
    idle(0.2)
}

/**
 * Plays the shown game to its end as a player who builds on every spot and upgrades every tower
 * as far as the honey allows before each wave, then lets the screen catch up.
 * It runs waves as [playWave] does, but drives the engine alone instead of tapping the HUD's
 * Start wave button; the menu tests rely on that, and it keeps them fast.
 */
fun playToTheEnd(engine: GameEngine) {
    while (!engine.gameOver && !engine.levelComplete) {
        engine.buildSpots().forEach { spot ->
            engine.build(spot.id)
            engine.handleWorldTap(spot.x, spot.y)
            repeat(2) { engine.upgradeSelectedTower() }
            engine.handleWorldTap(0f, 0f)
        }
        engine.startWave()
        while (engine.waveInProgress) engine.update(1f / 60f)
    }
    idle(0.2)
}
