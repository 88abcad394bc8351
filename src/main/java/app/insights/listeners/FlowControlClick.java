/*
 * Click listener for a c_2 owner: kind 0 routes clicks to c_2.a, and every other kind routes them
 * to c_2.c, each time with the clicked view.
 */
package app.insights.listeners;

import android.view.View;

import so.plotline.insights.FlowViews.c_2;

public final class FlowControlClick implements View.OnClickListener {

  public final int kind;
  public final c_2 owner;

  public FlowControlClick(c_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(View it) {
    switch (kind) {
      case 0:
        c_2.a(owner, it);
        break;
      default:
        c_2.c(owner, it);
    }
  }

}
