/*
 * Click listener like FlowPairClick that also carries an enabled flag. Constructor parameter order
 * fixes the kind, and onClick forwards presenter, step, model, flag and view to the matching b.a
 * overload.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.b;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.y_2;
import so.plotline.insights.a_2.m_2;

public final class FlowStepClickListener implements View.OnClickListener {

  public final int kind;
  public final m_2 presenter;
  public final FlowStep step;
  public final y_2 model;
  /**
   * Passed on unchanged to b.a; onClick does not test it itself.
   */
  public final boolean enabled;

  /**
   * With the model before the step this constructor sets kind 1, which calls b.a with the model
   * ahead of the step.
   */
  public FlowStepClickListener(m_2 presenter, y_2 model, FlowStep step, boolean enabled) {
    this.kind = 1;
    this.presenter = presenter;
    this.model = model;
    this.step = step;
    this.enabled = enabled;
  }

  /**
   * With the step before the model this constructor sets kind 0, which calls b.a with the step
   * ahead of the model.
   */
  public FlowStepClickListener(m_2 presenter, FlowStep step, y_2 model, boolean enabled) {
    this.kind = 0;
    this.presenter = presenter;
    this.step = step;
    this.model = model;
    this.enabled = enabled;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0:
        b.a(presenter, step, model, enabled, it);
        break;
      default:
        b.a(presenter, model, step, enabled, it);
        break;
    }
  }

}
