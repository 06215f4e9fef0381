// Stand-in for androidx.activity.compose.setContent: hosts the composable content in a
// ComposeView set as the activity's content view. The composition is disposed when the window
// goes away with the destroyed activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val view = ComposeView(this)
    setContentView(view)
    view.setContent(content)
}
