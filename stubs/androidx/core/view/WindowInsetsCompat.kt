// Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core is not served here): the
// inset types are the platform's WindowInsets.Type values.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat private constructor() {
    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
