// Stand-in for androidx.compose.material3.Button: a clickable horizontal LinearLayout holding
// its content.
package androidx.compose.material3

import android.view.Gravity
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

/**
 * Colour and padding are fixed and there is no enabled parameter, unlike Compose's Button, which
 * has one.
 */
@Composable
fun Button(onClick: () -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    ComposeNode<LinearLayout, ViewApplier>(
        factory = {
            LinearLayout(context).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF8D5A00.toInt())
                setPadding(16, 8, 16, 8)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(6, 6, 6, 6) }
            }
        },
        update = { set(onClick) { setOnClickListener { _ -> it() } } },
        content = content
    )
}
