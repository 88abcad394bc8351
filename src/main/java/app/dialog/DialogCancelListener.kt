/*
 * Routes a dialog's cancel event to one static handler picked by kind, passing that handler the
 * dialog and target cast to the type it expects.
 */
package app.dialog

import android.content.DialogInterface
import com.talnovex.android.IncomingCallActivity

/**
 * Cancel listener shared by several dialogs; [kind] selects which cancel handler
 * is called with [target].
 */
class DialogCancelListener(
    val target: Any,
    val kind: Int
) : DialogInterface.OnCancelListener {

    companion object {
        const val BOTTOM_SHEET = 0
        const val FULL_PAGE = 1
        const val FLOW_MODAL = 2
        const val MIC_DIALOG = 3
    }

    /**
     * Any kind outside 0 to 3 casts target to w2.b0 and calls its cancel(). A target whose type
     * does not match its kind throws ClassCastException.
     */
    override fun onCancel(di: DialogInterface) {
        when (kind) {
            BOTTOM_SHEET -> so.plotline.insights.FlowViews.BottomSheetViews.a_2.f(
                target as so.plotline.insights.FlowViews.BottomSheetViews.a_2,
                di
            )
            FULL_PAGE -> so.plotline.insights.FlowViews.FullPageDialog.a_2.b(
                target as so.plotline.insights.FlowViews.FullPageDialog.a_2,
                di
            )
            FLOW_MODAL -> so.plotline.insights.FlowViews.ModalView.a_2.a(
                target as so.plotline.insights.FlowViews.ModalView.a_2,
                di
            )
            MIC_DIALOG -> IncomingCallActivity.onMicDialogCancelled(target as IncomingCallActivity, di)
            else -> {
                val b = target as w2.b0
                b.cancel()
            }
        }
    }
}
