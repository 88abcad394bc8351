/*
 * Shared click listener whose kind picks the action. Kind 1 hands the view to FlowActivity.a, any
 * kind other than 0 and 1 hands it to RNGoogleSigninButtonViewManager.a, and kind 0 reads
 * ThemeValues.typedValue.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;

import com.reactnativegooglesignin.RNGoogleSigninButtonViewManager;

import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;

public final class ClickDispatcher implements View.OnClickListener {

  public final int kind;

  public ClickDispatcher(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        TypedValue typedValue = ThemeValues.typedValue;
        break;
      }
      case 1:
        FlowActivity.a(view);
        break;
      default:
        RNGoogleSigninButtonViewManager.a(view);
    }
  }

}
