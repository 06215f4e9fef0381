package com.mirovel.beedefender

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so content is laid out behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        // Make window not fit system windows so app draws under status/nav bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Immersive mode: hide status and navigation bars; a swipe shows them transiently
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Single Compose entry point; no XML layout is inflated.
        setContent {
            BeeDefenderApp()
        }
    }
}
