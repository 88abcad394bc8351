/*
 * Runnable that calls a static k_2 method with its owner: a for kind 0, g for kind 1, and b for
 * any other kind.
 */
package app.insights.listeners;

import so.plotline.insights.FlowViews.k_2;

public final class FlowLayoutTask implements Runnable {

  public final int kind;
  public final k_2 owner;

  public FlowLayoutTask(k_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        k_2.a(owner);
        break;
      case 1:
        k_2.g(owner);
        break;
      default:
        k_2.b(owner);
        break;
    }
  }

}
