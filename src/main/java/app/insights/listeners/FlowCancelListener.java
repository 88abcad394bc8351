/*
 * Dialog cancel listener that hands the cancelled dialog to the static i_2.a handler, together
 * with the FlowStep and m_2 presenter captured at construction.
 */
package app.insights.listeners;

import android.content.DialogInterface;

import so.plotline.insights.FlowViews.i_2;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.a_2.m_2;

public final class FlowCancelListener implements DialogInterface.OnCancelListener {

  public final m_2 presenter;
  public final FlowStep step;

  public FlowCancelListener(FlowStep step, m_2 presenter) {
    this.presenter = presenter;
    this.step = step;
  }

  @Override
  public final void onCancel(DialogInterface it) {
    // The call takes presenter first, the reverse of the constructor's step-first order.
    i_2.a(presenter, step, it);
  }

}
