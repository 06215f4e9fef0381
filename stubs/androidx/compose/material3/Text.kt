// Stand-in for androidx.compose.material3.Text: a TextView.
package androidx.compose.material3

import android.graphics.Color
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

/**
 * Text is always white and padded, unlike Compose's Text, which takes its colour from the theme.
 */
@Composable
fun Text(text: String) {
    val context = LocalContext.current
    ComposeNode<TextView, ViewApplier>(
        factory = {
            TextView(context).apply {
                setTextColor(Color.WHITE)
                setPadding(12, 6, 12, 6)
            }
        },
        update = { set(text) { this.text = it } }
    )
}
