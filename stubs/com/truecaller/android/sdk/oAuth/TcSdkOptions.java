// Stand-in for the Truecaller OAuth SDK (not served): the options of a sign-in. The look of the
// consent screen (colours, texts, shapes) is kept but not drawn: the stand-in shows no screen.
package com.truecaller.android.sdk.oAuth;

import androidx.fragment.app.FragmentActivity;

public class TcSdkOptions {
  final FragmentActivity activity;
  final TcOAuthCallback callback;

  private TcSdkOptions(Builder builder) {
    this.activity = builder.activity;
    this.callback = builder.callback;
  }

  public static class Builder {
    private final FragmentActivity activity;
    private final TcOAuthCallback callback;

    public Builder(FragmentActivity activity, TcOAuthCallback callback) {
      this.activity = activity;
      this.callback = callback;
    }

    public Builder buttonColor(int color) { return this; }
    public Builder buttonTextColor(int color) { return this; }
    public Builder loginTextPrefix(int prefix) { return this; }
    public Builder ctaText(int ctaText) { return this; }
    public Builder buttonShapeOptions(int shape) { return this; }
    public Builder footerType(int footerType) { return this; }
    public Builder consentTitleOption(int option) { return this; }

    public TcSdkOptions build() {
      return new TcSdkOptions(this);
    }
  }
}
