// Stand-in for the Truecaller OAuth SDK (com.truecaller.android.sdk:truecaller-sdk; not served, and
// a sign-in service that can't be had here). getAuthorizationCode() starts the consent request
// (action CONSENT_ACTION, extras: client id, state, scopes, code challenge) for a result; the result
// that the host activity then hands to onActivityResultObtained() is the user's choice: RESULT_OK
// consents and yields an authorization code issued for the request's state and code challenge,
// anything else is the user's cancel and reaches the callback as an error. The flow is usable when
// the manifest carries the client id meta-data (CLIENT_ID_KEY).
package com.truecaller.android.sdk.oAuth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import androidx.fragment.app.FragmentActivity;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class TcSdk {
  public static final String CONSENT_ACTION = "com.truecaller.android.sdk.oAuth.CONSENT";
  public static final String CLIENT_ID_KEY = "com.truecaller.android.sdk.ClientId";
  public static final int REQUEST_CODE = 0x7C01;
  public static final int ERROR_USER_CANCELLED = 2;

  private static TcSdk instance;

  private final TcSdkOptions options;
  private Locale locale = Locale.getDefault();
  private String state;
  private String[] scopes = new String[0];
  private String codeChallenge;

  private TcSdk(TcSdkOptions options) {
    this.options = options;
  }

  public static synchronized void init(TcSdkOptions options) {
    instance = new TcSdk(options);
  }

  public static synchronized void clear() {
    instance = null;
  }

  public static synchronized TcSdk getInstance() {
    if (instance == null) throw new IllegalStateException("TcSdk.init() has not been called");
    return instance;
  }

  public boolean isOAuthFlowUsable() {
    return clientId() != null;
  }

  public void setLocale(Locale locale) { this.locale = locale; }
  public void setOAuthState(String state) { this.state = state; }
  public void setOAuthScopes(String[] scopes) { this.scopes = scopes.clone(); }
  public void setCodeChallenge(String codeChallenge) { this.codeChallenge = codeChallenge; }

  /** Starts the consent request; its answer comes back through onActivityResultObtained(). */
  public void getAuthorizationCode(FragmentActivity activity) {
    Intent consent = new Intent(CONSENT_ACTION)
        .putExtra("clientId", clientId())
        .putExtra("state", state)
        .putExtra("scopes", scopes)
        .putExtra("codeChallenge", codeChallenge)
        .putExtra("locale", locale.toLanguageTag());
    activity.startActivityForResult(consent, REQUEST_CODE);
  }

  /** Returns false for a result that is not the consent request's. */
  public boolean onActivityResultObtained(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_CODE) return false;
    if (resultCode == Activity.RESULT_OK) {
      options.callback.onSuccess(new TcOAuthData(issueCode()));
    } else {
      options.callback.onFailure(new TcOAuthError(ERROR_USER_CANCELLED, "User cancelled the sign-in"));
    }
    return true;
  }

  /** An authorization code bound to this request: SHA-256 over client id, state and challenge. */
  private String issueCode() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest((clientId() + ":" + state + ":" + codeChallenge).getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private String clientId() {
    try {
      Bundle meta = options.activity.getPackageManager()
          .getApplicationInfo(options.activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      return meta == null ? null : meta.getString(CLIENT_ID_KEY);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
