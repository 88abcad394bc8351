/*
 * Click listener carrying a presenter, a model and a step. The constructor used sets the kind, and
 * the kind decides which b.a overload receives the click.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.b;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.y_2;
import so.plotline.insights.a_2.m_2;

public final class FlowPairClick implements View.OnClickListener {

  public final int kind;
  public final m_2 presenter;
  public final y_2 model;
  public final FlowStep step;

  /**
   * With the model before the step this constructor sets kind 1, and onClick then calls
   * b.a(presenter, model, step, view).
   */
  public FlowPairClick(m_2 presenter, y_2 model, FlowStep step) {
    this.kind = 1;
    this.presenter = presenter;
    this.model = model;
    this.step = step;
  }

  /**
   * With the step before the model this constructor sets kind 0. The two constructors differ only
   * in parameter order, so the argument order at the call site picks the behaviour.
   */
  public FlowPairClick(m_2 presenter, FlowStep step, y_2 model) {
    this.kind = 0;
    this.presenter = presenter;
    this.model = model;
    this.step = step;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0:
        b.a(presenter, step, model, it);
        break;
      default:
        b.a(presenter, model, step, it);
    }
  }

}
