/*
 * Runnable that calls h() on its FlowViews m_2 owner for kind 0, and c() for any other kind.
 */
package app.insights.listeners;

import so.plotline.insights.FlowViews.m_2;

public final class FlowRefreshTask implements Runnable {

  public final int kind;
  public final m_2 owner;

  public FlowRefreshTask(m_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        owner.h();
        break;
      }
      default: {
        owner.c();
      }
    }
  }

}
