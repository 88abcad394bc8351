/*
 * Click listener that routes each click to one of five static k_2 handlers, with the owner and the
 * clicked view. The constant kind picks the handler, so one class serves several buttons of the
 * same owner.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.k_2;

public final class FlowButtonClick implements View.OnClickListener {

  public final int kind;
  public final k_2 owner;

  public FlowButtonClick(k_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0:
        k_2.f(owner, it);
        break;
      case 1:
        k_2.e(owner, it);
        break;
      case 2:
        k_2.d(owner, it);
        break;
      case 3:
        k_2.h(owner, it);
        break;
      // Any kind outside 0 to 3 reaches k_2.c.
      default:
        k_2.c(owner, it);
    }
  }

}
