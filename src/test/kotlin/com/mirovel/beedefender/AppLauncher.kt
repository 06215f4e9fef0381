package com.mirovel.beedefender

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher would (README: the start); not part of the default test run.
 * Prints each screen's texts and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = launch().get()
        val root = activity.window.decorView
        idle(1.0)
        show(root, "welcome")
        openGame(root)
        tapToBuild(gameView(root), 1)
        click(root, "Start wave")
        idle(8.0)
        show(root, "game")
    }

    private fun show(root: android.view.View, name: String) {
        println("[$name] " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
