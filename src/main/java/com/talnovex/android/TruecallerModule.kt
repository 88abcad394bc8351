/*
 * Connects React Native JavaScript to the Truecaller OAuth SDK for a PKCE sign-in. initTrueCaller
 * resets and initialises TcSdk with the current FragmentActivity, sets locale, state, scopes and a
 * SHA-256 challenge built from a fresh random verifier, then launches the consent screen. The SDK
 * answers through a callback that settles the JavaScript promise with a map under "data"; on
 * success that map carries the authorization code together with the stored verifier, which the
 * token exchange needs. handleActivityResult lacks @ReactMethod, so only native code can pass
 * activity results through it to the SDK.
 */
package com.talnovex.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.util.Base64

import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.truecaller.android.sdk.oAuth.TcOAuthCallback
import com.truecaller.android.sdk.oAuth.TcOAuthData
import com.truecaller.android.sdk.oAuth.TcOAuthError
import com.truecaller.android.sdk.oAuth.TcSdk
import com.truecaller.android.sdk.oAuth.TcSdkOptions

import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale

/**
 * JavaScript finds this module under this name, which must match what getName returns.
 */
@ReactModule(name = "TruecallerModule")
@Instrumented
class TruecallerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  companion object {
    const val NAME = "TruecallerModule"
    /**
     * Verifier from the latest initTrueCaller call, read later by onSuccess; it lives in the
     * companion object, so a second call overwrites it for every instance.
     */
    private var codeVerifier: String = ""
  }

  /**
   * Returns null unless the current activity is a FragmentActivity, which the SDK builder takes as
   * its host.
   */
  private fun getTcSDKOptions(callback: TcOAuthCallback): TcSdkOptions? {
    val currentActivity = reactApplicationContext.currentActivity
    return if (currentActivity is FragmentActivity) {
      TcSdkOptions.Builder(currentActivity, callback)
        .buttonColor(Color.parseColor("#C43601"))
        .buttonTextColor(Color.parseColor("#FFFFFF"))
        .loginTextPrefix(0)
        .ctaText(2)
        .buttonShapeOptions(128)
        .footerType(2)
        .consentTitleOption(0)
        .build()
    } else {
      null
    }
  }

  /**
   * Emit failures are logged and swallowed so the calling flow carries on.
   */
  private fun sendEventToJS(eventName: String, params: WritableMap) {
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
    } catch (e: Exception) {
      LogInstrumentation.e("TC", "Failed to send event: $eventName - ${e.message}")
    }
  }

  @ReactMethod
  fun closeChooser() {
    val activity: Activity? = reactApplicationContext.currentActivity
    if (activity != null) {
      activity.finish()
    }
  }

    /**
     * Forwards a result to TcSdk so the SDK can report to the callback set in initTrueCaller;
     * skipped without a FragmentActivity, and SDK exceptions are logged, not thrown.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    try {
      val activity = reactApplicationContext.currentActivity as? FragmentActivity
      if (activity != null) {
        TcSdk.getInstance().onActivityResultObtained(
          activity,
          requestCode,
          resultCode,
          data
        )
      }
    } catch (e: Exception) {
      LogInstrumentation.w("TC", "Ignoring TcSdk error: ${e.message}")
      // Do NOT crash the app — just return silently
    }
  }

  /**
   * Rejects only for setup errors (no FragmentActivity, no options, no challenge, an exception);
   * every SDK outcome, including Truecaller being unusable, resolves with data.success set, so
   * callers check that flag.
   */
  @ReactMethod
  fun initTrueCaller(action: String, promise: Promise) {
    LogInstrumentation.v("TC", "initTrueCaller called")
    val currentActivity = reactApplicationContext.currentActivity
    if (currentActivity !is FragmentActivity) {
      promise.reject("NO_ACTIVITY", "No active activity found")
      return
    }
    try {
      val tcOAuthCallback = object : TcOAuthCallback {


        override fun onSuccess(tcOAuthData: TcOAuthData) {
          val resultMap = Arguments.createMap()
          resultMap.putString("authorizationCode", tcOAuthData.authorizationCode)
          resultMap.putString("codeVerifier", codeVerifier)
          resultMap.putBoolean("success", true)

          // Return as JSON object wrapped in "data" key
          val finalResult = Arguments.createMap()
          finalResult.putMap("data", resultMap)

          promise.resolve(finalResult)
        }

        override fun onFailure(tcOAuthError: TcOAuthError) {
          val errorMap = Arguments.createMap()
          errorMap.putString("error", "OAUTH_FAILURE")
          errorMap.putString("message", tcOAuthError.errorMessage)
          errorMap.putInt("errorCode", tcOAuthError.errorCode)
          errorMap.putBoolean("success", false)

          // Return as JSON object wrapped in "data" key
          val finalResult = Arguments.createMap()
          finalResult.putMap("data", errorMap)

          promise.resolve(finalResult)
        }

        // The error may be null, so a default message fills in.
        override fun onVerificationRequired(oAuthError: TcOAuthError?) {
          val verifyMap = Arguments.createMap()
          verifyMap.putString("error", "VERIFICATION_REQUIRED")
          verifyMap.putString("message", oAuthError?.errorMessage ?: "Verification required")
          verifyMap.putBoolean("success", false)

          // Return as JSON object wrapped in "data" key
          val finalResult = Arguments.createMap()
          finalResult.putMap("data", verifyMap)

          promise.resolve(finalResult)
        }
      }

      // Clearing first drops any instance built by an earlier call, so this call's options and
      // callback take effect.
      TcSdk.clear()

      val sdkOptions = getTcSDKOptions(tcOAuthCallback)
      if (sdkOptions == null) {
        promise.reject("INIT_FAILED", "Could not create TcSdkOptions")
        return
      }

      TcSdk.init(sdkOptions)
      // When Truecaller cannot serve the OAuth flow the promise still resolves, with success
      // false.
      val isUsable = TcSdk.getInstance().isOAuthFlowUsable
      LogInstrumentation.v("TC","isUsable = $isUsable")
      if (!isUsable) {
        // Truecaller not available - send error response
        val errorMap = Arguments.createMap()
        errorMap.putString("error", "TRUECALLER_NOT_AVAILABLE")
        errorMap.putString("message", "Truecaller not available")
        errorMap.putBoolean("success", false)

        // Return as JSON object wrapped in "data" key
        val finalResult = Arguments.createMap()
        finalResult.putMap("data", errorMap)

        promise.resolve(finalResult)
        return
      }
      TcSdk.getInstance().setLocale(Locale.ENGLISH)

      // 130 random bits in base 32 (5 bits per digit) give a state of up to 26 characters.
      val oauthState = BigInteger(130, SecureRandom()).toString(32)
      TcSdk.getInstance().setOAuthState(oauthState)

      val scopes = arrayOf("profile", "phone", "openid")
      TcSdk.getInstance().setOAuthScopes(scopes)

      // 64 bytes become 86 unpadded URL-safe Base64 characters (512 bits / 6, rounded up), inside
      // the 43 to 128 characters PKCE allows.
      val bytes = ByteArray(64)
      SecureRandom().nextBytes(bytes)
      codeVerifier = Base64.encodeToString(
        bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
      )

      // S256 challenge: the 32-byte SHA-256 of the verifier's ASCII bytes encodes to 43
      // characters; it stays null if either exception is caught.
      var codeChallenge: String? = null
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        val code = codeVerifier.toByteArray(Charset.forName("US-ASCII"))
        digest.update(code)
        codeChallenge = Base64.encodeToString(
          digest.digest(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
      } catch (e: NoSuchAlgorithmException) {
        // SHA-256 algorithm not found
      } catch (e: UnsupportedEncodingException) {
        // US-ASCII encoding not supported
      }

      // getAuthorizationCode only opens the consent screen, so the promise stays pending until a
      // callback fires; the event is sent right after launching.
      if (codeChallenge != null) {
        TcSdk.getInstance().setCodeChallenge(codeChallenge)
        LogInstrumentation.v("TC","Launching Truecaller consent screen")
        TcSdk.getInstance().getAuthorizationCode(currentActivity)
        val params = Arguments.createMap()
        params.putString("message", "Truecaller consent screen appeared")
        sendEventToJS("TruecallerConsentScreenAppeared", params)
      } else {
        promise.reject("CODE_CHALLENGE_ERROR", "Code challenge generation failed")
      }

    } catch (e: Exception) {
      LogInstrumentation.e("TC","initTrueCaller exception: ${e.message}")
      promise.reject("INITIALIZATION_FAILED", e.message)
    }
  }

}
