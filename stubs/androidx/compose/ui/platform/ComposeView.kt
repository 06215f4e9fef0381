// Stand-in for androidx.compose.ui.platform.ComposeView (Compose UI for Android is not served
// here): a real Compose runtime Composition of plain android.view.Views, recomposed on the main
// thread with frames from Choreographer. It is disposed when the view leaves its window.
package androidx.compose.ui.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ComposeView(context: Context) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val clock: BroadcastFrameClock = BroadcastFrameClock {
        Choreographer.getInstance().postFrameCallback { nanos -> clock.sendFrame(nanos) }
    }
    private val scope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher() + clock)
    private val recomposer = Recomposer(scope.coroutineContext)
    private val composition = Composition(ViewApplier(this), recomposer)

    // State written outside a snapshot (in a click listener) reaches the recomposer once
    // Snapshot.sendApplyNotifications() runs: it is posted once per batch of writes.
    private var applyScheduled = false
    private val writeObserver: ObserverHandle = Snapshot.registerGlobalWriteObserver {
        if (!applyScheduled) {
            applyScheduled = true
            handler.post {
                applyScheduled = false
                Snapshot.sendApplyNotifications()
            }
        }
    }

    init {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { recomposer.runRecomposeAndApplyChanges() }
    }

    fun setContent(content: @Composable () -> Unit) {
        composition.setContent {
            CompositionLocalProvider(LocalContext provides context, content = content)
        }
    }

    fun disposeComposition() {
        composition.dispose()
        writeObserver.dispose()
        recomposer.cancel()
        scope.cancel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeComposition()
    }
}

/** Inserts the emitted android.view.Views into their ViewGroups. */
class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {
    private val group: ViewGroup get() = current as ViewGroup

    override fun insertTopDown(index: Int, instance: View) { /* bottom-up only */ }

    override fun insertBottomUp(index: Int, instance: View) {
        group.addView(instance, index)
    }

    override fun remove(index: Int, count: Int) {
        group.removeViews(index, count)
    }

    override fun move(from: Int, to: Int, count: Int) {
        val g = group
        val dest = if (from > to) to else to - count
        val views = (0 until count).map { g.getChildAt(from + it) }
        g.removeViews(from, count)
        views.forEachIndexed { i, v -> g.addView(v, dest + i) }
    }

    override fun onClear() {
        (root as ViewGroup).removeAllViews()
    }
}
