// Stand-in for the Truecaller OAuth SDK (com.truecaller.android.sdk:truecaller-sdk), which is not
// served on a public registry: the sign-in callback that the app implements.
package com.truecaller.android.sdk.oAuth;

public interface TcOAuthCallback {
  void onSuccess(TcOAuthData tcOAuthData);

  void onFailure(TcOAuthError tcOAuthError);

  void onVerificationRequired(TcOAuthError tcOAuthError);
}
