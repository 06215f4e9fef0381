// Stand-in for androidx.compose.foundation.layout.Column: a vertical LinearLayout.
package androidx.compose.foundation.layout

import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

/**
 * Takes only content, unlike Compose's Column, which also takes modifier and alignment arguments.
 */
@Composable
fun Column(content: @Composable () -> Unit) {
    val context = LocalContext.current
    ComposeNode<LinearLayout, ViewApplier>(
        factory = { LinearLayout(context).apply { orientation = LinearLayout.VERTICAL } },
        update = {},
        content = content
    )
}
