/*
 * Runnable that passes its d.b target to d$a.b when kind is 0, or to d$a.a for any other kind; the
 * kind is fixed at construction.
 */
package app.insights.listeners;

import so.plotline.insights.FlowViews.d$a;

public final class FlowDismissTask implements Runnable {

  public final int kind;
  public final so.plotline.insights.FlowViews.d.b target;

  public FlowDismissTask(so.plotline.insights.FlowViews.d.b target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        d$a.b(target);
        break;
      }
      default: {
        d$a.a(target);
        break;
      }
    }
  }

}
