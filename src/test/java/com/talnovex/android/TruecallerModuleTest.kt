/*
 * Checks the Truecaller sign-in path of TruecallerModule, built through TruecallerPackage with a
 * RecordingReactContext and a Robolectric FragmentActivity. signInStarted makes the activity
 * current, calls initTrueCaller, and checks that the consent screen was started for result, the
 * promise is still pending and a consent event was emitted. The tests then pass an OK or CANCELED
 * result to handleActivityResult and read the map the promise resolved with. Without a resumed
 * host activity the call is rejected.
 */
package com.talnovex.android

import android.app.Activity
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReadableMap
import com.truecaller.android.sdk.oAuth.TcSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TruecallerModuleTest {
    /**
     * The context whose eventNames() lets signInStarted see which events the module emitted.
     */
    private val ctx = RecordingReactContext(RuntimeEnvironment.getApplication())
    private val module = TruecallerPackage().createNativeModules(ctx).single() as TruecallerModule
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun signInStarted(): Pair<FakePromise, android.content.Intent> {
        // This is what gives the module an activity to start the consent screen from;
        // withNoActivityTheCallIsRejected skips it and gets NO_ACTIVITY.
        ctx.onHostResume(activity)
        val promise = FakePromise().also { module.initTrueCaller("login", it) }
        // Robolectric records each startActivityForResult; this takes the intent and request code
        // the module sent.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TcSdk.CONSENT_ACTION, consent.intent.action)
        assertEquals(false, promise.resolved)
        assertTrue(ctx.eventNames().contains("TruecallerConsentScreenAppeared"))
        // The intent is handed back so a test can read its scopes and codeChallenge extras.
        return promise to consent.intent.also { assertEquals(TcSdk.REQUEST_CODE, consent.requestCode) }
    }

    /**
     * Success and failure both resolve, with the outcome under "data"; the !! fails the test if
     * that entry is absent.
     */
    private fun data(p: FakePromise) = (p.value as ReadableMap).getMap("data")!!

    @Test
    fun aConsentedSignInResolvesTheCodeAndTheVerifierOfTheChallengeSent() {
        val (promise, request) = signInStarted()
        assertEquals(listOf("profile", "phone", "openid"), request.getStringArrayExtra("scopes")!!.toList())

        // MainActivity.onActivityResult hands the consent screen's answer to the module
        module.handleActivityResult(TcSdk.REQUEST_CODE, Activity.RESULT_OK, null)

        val result = data(promise)
        assertEquals(true, result.getBoolean("success"))
        assertTrue(result.getString("authorizationCode")!!.isNotEmpty())
        val verifier = result.getString("codeVerifier")!!
        // The S256 rule: the base64url form, without padding, of the verifier's SHA-256; equality
        // proves the resolved verifier belongs to the challenge sent.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals(request.getStringExtra("codeChallenge"), challenge)
    }

    @Test
    fun aSignInThatTheUserCancelsResolvesAnOauthFailure() {
        val (promise, _) = signInStarted()

        // A canceled consent with no data resolves as a failure carrying
        // TcSdk.ERROR_USER_CANCELLED.
        module.handleActivityResult(TcSdk.REQUEST_CODE, Activity.RESULT_CANCELED, null)

        val result = data(promise)
        assertEquals(false, result.getBoolean("success"))
        assertEquals("OAUTH_FAILURE", result.getString("error"))
        assertEquals(TcSdk.ERROR_USER_CANCELLED, result.getInt("errorCode"))
    }

    @Test
    fun withNoActivityTheCallIsRejected() {
        assertEquals("NO_ACTIVITY", FakePromise().also { module.initTrueCaller("login", it) }.rejectCode)
    }
}
