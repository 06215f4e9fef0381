// Stand-in for androidx.activity.enableEdgeToEdge: lets the content draw behind the system bars.
package androidx.activity

import androidx.core.view.WindowCompat

fun ComponentActivity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
}
