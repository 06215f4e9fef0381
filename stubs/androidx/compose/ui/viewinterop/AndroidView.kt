// Stand-in for androidx.compose.ui.viewinterop.AndroidView: emits the view that factory makes,
// filling the space its parent leaves it.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

@Composable
fun <T : View> AndroidView(factory: (Context) -> T) {
    val context = LocalContext.current
    ComposeNode<T, ViewApplier>(
        factory = {
            factory(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        },
        update = {}
    )
}
