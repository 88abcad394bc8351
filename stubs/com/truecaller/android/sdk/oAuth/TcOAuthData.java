// Stand-in for the Truecaller OAuth SDK (not served): the result of a consented sign-in.
package com.truecaller.android.sdk.oAuth;

public class TcOAuthData {
  private final String authorizationCode;

  public TcOAuthData(String authorizationCode) {
    this.authorizationCode = authorizationCode;
  }

  public String getAuthorizationCode() {
    return authorizationCode;
  }
}
