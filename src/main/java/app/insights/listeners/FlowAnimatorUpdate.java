/*
 * Forwards each ValueAnimator update to one of four static i_2 handlers, passing the owner and the
 * animator. The kind fixed at construction picks the handler, so one class can serve several
 * animations of the same owner.
 */
package app.insights.listeners;

import android.animation.ValueAnimator;

import so.plotline.insights.FlowViews.i_2;

public final class FlowAnimatorUpdate implements ValueAnimator.AnimatorUpdateListener {

  public final int kind;
  public final i_2 owner;

  public FlowAnimatorUpdate(i_2 owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator it) {
    switch (kind) {
      case 0:
        i_2.b(owner, it);
        break;
      case 1:
        i_2.c(owner, it);
        break;
      case 2:
        i_2.d(owner, it);
        break;
      // Any kind other than 0, 1 or 2, negatives included, reaches i_2.a.
      default:
        i_2.a(owner, it);
        break;
    }
  }

}
