/*
 * Click listener holding a presenter and a FlowStep. Kind 0 passes them with the clicked view to
 * b.a, and any other kind passes them to an i_2.a overload.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.b;
import so.plotline.insights.FlowViews.i_2;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.a_2.m_2;

public final class FlowStepClick implements View.OnClickListener {

  public final int kind;
  public final m_2 presenter;
  public final FlowStep step;

  public FlowStepClick(m_2 presenter, FlowStep step, int kind) {
    this.kind = kind;
    this.presenter = presenter;
    this.step = step;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0: {
        b.a(presenter, step, it);
        break;
      }
      // This i_2.a overload takes the clicked View where FlowCancelListener passes a dialog.
      default: {
        i_2.a(presenter, step, it);
        break;
      }
    }
  }

}
