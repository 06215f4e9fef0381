// Stand-in for androidx.core.view.WindowInsetsControllerCompat (androidx.core is not served
// here): hands on to the platform WindowInsetsController of the window.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }

    var systemBarsBehavior: Int
        get() = window.insetsController?.systemBarsBehavior ?: WindowInsetsController.BEHAVIOR_DEFAULT
        set(value) {
            window.insetsController?.systemBarsBehavior = value
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
