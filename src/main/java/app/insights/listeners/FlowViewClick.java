/*
 * Click listener for an i_2 owner: kind 0 forwards the clicked view to i_2.e, and any other kind
 * forwards it to i_2.f.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.i_2;

public final class FlowViewClick implements View.OnClickListener {

  public final int kind;
  public final i_2 owner;

  public FlowViewClick(i_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0:
        i_2.e(owner, it);
        break;
      default:
        i_2.f(owner, it);
        break;
    }
  }

}
