// Stand-in for androidx.compose.foundation.layout.Row: a horizontal LinearLayout.
package androidx.compose.foundation.layout

import android.view.Gravity
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

/**
 * Centers children vertically, unlike Compose's Row, which aligns them to the top by default.
 */
@Composable
fun Row(content: @Composable () -> Unit) {
    val context = LocalContext.current
    ComposeNode<LinearLayout, ViewApplier>(
        factory = {
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        },
        update = {},
        content = content
    )
}
