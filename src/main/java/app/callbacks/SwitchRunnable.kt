/*
 * Packs one target object and a case number into a Runnable. run casts target to the type that
 * caseIndex expects, then calls one method on it or passes it to a static helper. A mismatched
 * pair fails with ClassCastException only when run executes, not when the runnable is built. Cases
 * 0 to 28 are mapped explicitly, and any other value, including negative ones, reaches
 * DevLoadingModule. Most cases only forward the target; cases 12, 16, 17, 23 and 24 check for
 * null, state or flags before acting.
 */
package app.callbacks

import android.app.Activity
import app.holders.WidgetHolder
import app.layout.LayoutUpdater
import app.navigation.TabsUpdateState
import app.navigation.TabsView
import app.safety.SafeCall
import app.tasks.GuardedTask
import app.ui2.AppearanceHandler
import app.ui2.MeasuredView
import app.ui2.Stateful
import app.util.TrimPathUtils
import app.widgets.DeferredWidget
import app.widgets.RefreshableWidget
import app.widgets.ScheduledWidget
import app.widgets.StatefulWidget
import app.widgets.SwitchableWidget
import app.widgets.ToggleableWidget
import com.facebook.login.DeviceAuthDialog
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.modules.devloading.DevLoadingModule
import com.google.android.material.carousel.CarouselLayoutManager
import com.swmansion.gesturehandler.react.RNGestureHandlerModule
import java.io.InputStream
import java.util.zip.ZipInputStream
import so.plotline.insights.ActivityCallback
import so.plotline.insights.Database.e0
import so.plotline.insights.FlowViews.l_2
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener
import so.plotline.insights.Models.FlowStep
import so.plotline.insights.Plotline
import so.plotline.insights.a_2.c.a

/** Runs one of several deferred actions on [target], chosen by [caseIndex]. */
class SwitchRunnable(@JvmField val target: Any?, @JvmField val caseIndex: Int) : Runnable {
    override fun run() {
        when (caseIndex) {
            0 -> ActivityCallback.a(target as ActivityCallback)
            1 -> ActivityCallback.a.a(target as ActivityCallback.a)
            2 -> Plotline.a(target as Activity)
            3 -> Plotline.a(target as FeatureFlagsLoadedListener)
            4 -> a.a(target as FlowStep)
            5 -> (target as DeferredWidget).runDeferred()
            6 -> (target as RefreshableWidget).refresh()
            7 -> (target as ToggleableWidget).update(false)
            8 -> (target as SwitchableWidget).update(false)
            9 -> (target as ScheduledWidget).runScheduled()
            10 -> e0.a(target as ArrayList<*>)
            11 -> RNGestureHandlerModule.a(target as RNGestureHandlerModule)
            12 -> {
                val widget: StatefulWidget? = (target as WidgetHolder).widget
                // Only a widget in state 2 is touched: it is updated with false and then reset. A
                // missing widget, or one in any other state, is left alone.
                if (widget != null && widget.state == 2) {
                    widget.update(false)
                    widget.reset()
                }
            }
            13 -> l_2.a(target as l_2)
            14 -> (target as DeviceAuthDialog).i()
            15 -> (target as MeasuredView).remeasure()
            16 -> {
                // A null target is skipped. A non-null target must also be an AppearanceHandler,
                // whose content view is then raised above its siblings.
                val s = target as Stateful?
                if (s != null) {
                    (s as AppearanceHandler).contentView().bringToFront()
                }
            }
            17 -> {
                val task = target as GuardedTask
                // The task is skipped while SafeCall blocks GuardedTask. Any Throwable it throws
                // goes to SafeCall instead of escaping run.
                if (!SafeCall.isBlocked(GuardedTask::class.java)) {
                    try {
                        task.perform()
                    } catch (t: Throwable) {
                        SafeCall.handleThrowable(GuardedTask::class.java, t)
                    }
                }
            }
            18 -> so.plotline.insights.FlowViews.Carousel.a_2.g(target as so.plotline.insights.FlowViews.Carousel.a_2)
            19 -> (target as CarouselLayoutManager).requestLayout()
            20 -> so.plotline.insights.FlowViews.ModalView.a_2.b(target as so.plotline.insights.FlowViews.ModalView.a_2)
            21 -> MessageQueueThreadImpl.a(target as MessageQueueThreadImpl)
            22 -> MessageQueueThreadImpl.Companion.a(target as SimpleSettableFuture)
            23 -> {
                val v = target as TabsView
                val callback = v.layoutCallback
                // layoutScheduled is set before the callback is posted, so later runs post nothing
                // while it stays true. With no layoutCallback, nothing is posted and the flag
                // stays unchanged.
                if (!v.layoutScheduled && callback != null) {
                    v.layoutScheduled = true
                    ReactChoreographer.getInstance()
                        .postFrameCallback(ReactChoreographer.CallbackType.NATIVE_ANIMATED_MODULE, callback)
                }
            }
            24 -> {
                val n = target as TabsUpdateState
                // pending gates the whole batch and is cleared first. Each sub-flag is cleared
                // before its own update, and items are updated before layout.
                if (n.pending) {
                    val v = n.tabsView
                    n.pending = false
                    if (n.itemsPending) {
                        n.itemsPending = false
                        TabsView.updateItems(v)
                    }
                    if (n.layoutPending) {
                        n.layoutPending = false
                        TabsView.updateLayout(v)
                    }
                }
            }
            25 -> so.plotline.insights.Helpers.n_2.a(target as so.plotline.insights.Models.q_2)
            // Cases 26 and 27 pass the stream to TrimPathUtils without reading from it.
            26 -> TrimPathUtils.closeInputStream(target as InputStream)
            27 -> TrimPathUtils.closeZipInputStream(target as ZipInputStream)
            28 -> (target as LayoutUpdater).update()
            else -> DevLoadingModule.b(target as DevLoadingModule)
        }
    }
}
