// Stand-in for androidx.compose.material3.Switch: an android.widget.Switch.
package androidx.compose.material3

import android.widget.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

/**
 * A null onCheckedChange still leaves it toggleable, unlike Compose's Switch, which then ignores
 * input.
 */
@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    val context = LocalContext.current
    ComposeNode<Switch, ViewApplier>(
        factory = { Switch(context) },
        update = {
            set(checked) { isChecked = it }
            set(onCheckedChange) { callback -> setOnCheckedChangeListener { _, value -> callback?.invoke(value) } }
        }
    )
}
