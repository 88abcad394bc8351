/*
 * Runs deferred jobs for push providers, variables, social login, crash reporting and cleanup
 * through one Callable. The constructor fixes a payload and an integer taskId, and call() casts
 * the payload to the type that branch expects, runs that job and returns. A payload of the wrong
 * type for its id fails with ClassCastException at the cast. Ids 0 to 20 each select their own
 * branch, and every other id, negatives included, falls through to the settings-request branch.
 * Results differ by branch (Unit, null, a Boolean, bytes, a JSONObject or a delegated value), so
 * the caller must know which id it submitted to read the result.
 */
package app.push

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebViewRenderProcessImpl
import androidx.work.impl.utils.IdGenerator

import analytics.AnalyticsBridge

import callbacks.IndexedCallback

import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.AccessToken
import com.facebook.Profile
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.y_2
import com.newrelic.agent.android.aei.AEITraceReporter
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import core.GifCleanupJob
import core.PrefsStore
import core.RequestState

import crash.CrashCore
import crash.SettingsClient

import crashshield.CrashShield

import fbcallbacks.GraphCallback

import fbcore.InitCallback
import fbcore.ProfileCache
import fbcore.SdkContext
import fbcore.SdkSettings
import fbcore.TokenManager

import fbevents.EventLogger
import fbevents.EventTask

import fbutil.FbUtility

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingModule
import io.sentry.g1_2
import io.sentry.z_2

import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable

import jobs.ShutdownTask

import jsonutil.JsonMaps

import logging.CtLog

import net.HttpRequestSpec

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface
import org.json.JSONException
import org.json.JSONObject

import outline.Outlines

import persistence.FileStore

import pushproviders.ProviderRegistry
import pushproviders.PushTransport
import pushproviders.TransportListener

import sessions.ManagedResource

import settings.SettingsRequest

import tasks.PeriodicTask
import tasks.SettingsFetch

import threading.ThreadChecks

import variables.VariableCache
import variables.VariablesController

/**
 * Runs one of several deferred jobs on [payload], selected by [taskId].
 */
class BackgroundTask(val payload: Any?, val taskId: Int) : Callable<Any?> {

    /**
     * UnknownHostException is declared because the host-name branch calls
     * InetAddress.getLocalHost(), which can throw it; exceptions not caught inside a branch
     * propagate to whoever runs this Callable.
     */
    @Throws(UnknownHostException::class)
    override fun call(): Any? {
        when (taskId) {
            0 -> {
                // The payload carries both the target and the argument, so the call is made with
                // exactly the values captured when the task was built.
                val pending = payload as PendingCallback
                pending.target.handle(pending.argument)
                return Unit
            }

            1 -> {
                val registry = payload as ProviderRegistry
                val availableTransports = registry.availableTransports
                val config: CleverTapInstanceConfig = registry.config
                val list: ArrayList<PushTransport> = ArrayList()
                val configuredKinds = registry.configuredKinds

                for (kind in configuredKinds) {
                    val className: String = kind.className
                    var transport: PushTransport? = null

                    try {
                        // Each provider class is loaded by name and must expose a public
                        // constructor taking (TransportListener, Context,
                        // CleverTapInstanceConfig); the registry itself is passed as the listener.
                        val constructor: Constructor<*> = Class.forName(className).getConstructor(TransportListener::class.java, Context::class.java, CleverTapInstanceConfig::class.java)
                        transport = constructor.newInstance(registry, registry.context, config) as PushTransport
                        config.log("PushProvider", "Found provider:$className")
                    } catch (e: InstantiationException) {
                        config.log("PushProvider", "Unable to create provider InstantiationException$className")
                    } catch (e: IllegalAccessException) {
                        config.log("PushProvider", "Unable to create provider IllegalAccessException$className")
                    } catch (e: ClassNotFoundException) {
                        config.log("PushProvider", "Unable to create provider ClassNotFoundException$className")
                    } catch (e: Exception) {
                        config.log("PushProvider", "Unable to create provider $className Exception:${e.javaClass.name}")
                    }

                    if (transport == null) {
                        continue
                    }
                    list.add(transport)
                }

                // Constructed providers pass three checks in order: version code, support, then
                // availability. Only those passing all three reach availableTransports.
                if (list.isEmpty()) {
                    config.log("PushProvider", "No push providers found!. Make sure to install at least one push provider")
                } else {
                    for (transport in list) {
                        // A provider whose minSDKSupportVersionCode() is greater than 70502 is
                        // rejected before it is asked anything else, so isSupported() and
                        // isAvailable() are never called on it.
                        if (70502 < transport.minSDKSupportVersionCode()) {
                            config.log("PushProvider", "Provider: %s version %s does not match the SDK version %s. Make sure all CleverTap dependencies are the same version.")
                            config.log("PushProvider", "Invalid Provider: ${transport.javaClass}")
                            continue
                        }
                        if (!transport.isSupported()) {
                            config.log("PushProvider", "Unsupported Provider: ${transport.javaClass}")
                            continue
                        }
                        if (transport.isAvailable()) {
                            config.log("PushProvider", "Available Provider: ${transport.javaClass}")
                            availableTransports.add(transport)
                            continue
                        }
                        config.log("PushProvider", "Unavailable Provider: ${transport.javaClass}")
                    }
                }

                // Missing kinds are the configured kinds minus the push types of available
                // transports. For example, configured kinds A and B with only an A transport
                // available leaves B in missingKinds.
                val missingKinds = registry.missingKinds
                missingKinds.addAll(configuredKinds)
                for (transport in availableTransports) {
                    missingKinds.remove(transport.getPushType())
                }

                return null
            }

            2 -> {
                val cache = payload as VariableCache
                VariableCache.log("saveDiffs() called")
                // Null diffs or a failed JSON conversion both give null data, and that null is
                // still written, so the stored value is replaced in either case.
                val diffs = cache.diffs as Map<*, *>?
                val data: String?
                if (diffs != null) {
                    data = try {
                        val json: JSONObject = JsonMaps.toJson(diffs)
                        JSONObjectInstrumentation.toString(json)
                    } catch (e: JSONException) {
                        CtLog.error("Error converting $diffs to JSON", e)
                        null
                    }
                } else {
                    data = null
                }

                VariableCache.log("storeDataInCache() called with: data = [$data]")
                // The key is built from the instance config, so each configured account keeps its
                // own stored diffs.
                val key = PrefsStore.configKey(cache.source as CleverTapInstanceConfig, "variablesKey")

                // Storage errors are caught and logged as warnings, so saving diffs never throws
                // to the caller.
                try {
                    PrefsStore.putString(cache.context as Context, key, data)
                } catch (e: Throwable) {
                    CtLog.warn("variables", "storeDataInCache failed", e)
                }

                return null
            }

            3 -> {
                // Branches 3 through 6 only cast the payload and hand it to a static helper on its
                // type, returning that helper's result unchanged.
                return JavaScriptReplyProxyImpl.a(payload as JsReplyProxyBoundaryInterface)
            }

            4 -> {
                return WebViewRenderProcessImpl.a(payload as WebViewRendererBoundaryInterface)
            }

            5 -> {
                return IdGenerator.b(payload as IdGenerator)
            }

            6 -> {
                return AEITraceReporter.a(payload as AEITraceReporter)
            }

            7 -> {
                val callback = payload as InitCallback?
                val profiles = ProfileCache.cacheHolder
                val tokenManager = TokenManager.managerHolder.obtain()
                val preferences = tokenManager.tokenCache.preferences as SharedPreferences
                var token: AccessToken? = null
                // The cached token is read only when the key exists and holds a non-null string;
                // malformed JSON is treated as no token rather than failing initialization.
                if (preferences.contains("com.facebook.AccessTokenManager.CachedAccessToken")) {
                    val cachedToken: String? = preferences.getString("com.facebook.AccessTokenManager.CachedAccessToken", null)
                    if (cachedToken != null) {
                        try {
                            val json = JSONObject(cachedToken)
                            token = com.facebook.imagepipeline.nativecode.b.k(json)
                        } catch (e: JSONException) {
                            token = null
                        }
                    }
                }

                // A token is installed only when one was decoded, so a missing or unreadable cache
                // leaves the current token as it was.
                if (token != null) {
                    tokenManager.setToken(token, false)
                }

                val profileCache = profiles.instance()
                // The cached profile follows the same pattern: absent or unparseable JSON yields
                // null and nothing is set.
                val cachedProfile: String? = (profileCache.store as y_2).a.getString("com.facebook.ProfileManager.CachedProfile", null)
                var profile: Profile? = null
                if (cachedProfile != null) {
                    try {
                        val json = JSONObject(cachedProfile)
                        profile = Profile(json)
                    } catch (e: JSONException) {
                        profile = null
                    }
                }

                if (profile != null) {
                    profileCache.setProfile(profile, false)
                }

                if (com.facebook.imagepipeline.nativecode.b.z() && (profiles.instance().current as Profile?) == null) {
                    val currentToken: AccessToken? = com.facebook.imagepipeline.nativecode.b.q()
                    if (currentToken != null) {
                        if (!com.facebook.imagepipeline.nativecode.b.z()) {
                            profiles.instance().setProfile(null, true)
                        } else {
                            FbUtility.requestProfile(currentToken.e_2, GraphCallback(7))
                        }
                    }
                }

                // The init callback runs after the token and profile restore but before event
                // logging and app-link checks, and a null callback is simply skipped.
                if (callback != null) {
                    callback.onInitialized()
                }

                val context: Context = SdkContext.getAppContext()
                val appId: String? = SdkContext.appId
                if (SdkSettings.isLoggingEnabled()) {
                    val eventLogger = EventLogger(context, appId)
                    // A null shared executor fails here with IllegalStateException, so the logging
                    // task is queued only when an executor exists.
                    val executor = EventLogger.sharedExecutor() ?: throw IllegalStateException("Required value was null.")
                    executor.execute(EventTask(context, eventLogger, 0))
                }

                if (!CrashShield.isDisabled(SdkSettings::class.java)) {
                    try {
                        val appContext: Context = SdkContext.getAppContext()
                        // Flag 128 is PackageManager.GET_META_DATA; without it metaData would be
                        // null and the auto app-link setting could not be read.
                        val applicationInfo = appContext.packageManager.getApplicationInfo(appContext.packageName, 128)
                        val metaData = applicationInfo.metaData
                        if (metaData != null && metaData.getBoolean("com.facebook.sdk.AutoAppLinkEnabled", false)) {
                            val eventLogger = EventLogger(appContext, null)
                            val bundle = Bundle()
                            // The scheme warning is both attached to the event bundle and written
                            // to the log, so it is visible even when event logging is off.
                            if (!FbUtility.hasAppLinkScheme()) {
                                bundle.putString("SchemeWarning", "You haven't set the Auto App Link URL scheme: fb<YOUR APP ID> in AndroidManifest")
                                LogInstrumentation.w("d1.M", "You haven't set the Auto App Link URL scheme: fb<YOUR APP ID> in AndroidManifest")
                            }

                            if (SdkSettings.isLoggingEnabled()) {
                                eventLogger.logEvent("fb_auto_applink", bundle)
                            }
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Without the package info there is nothing to report.
                    } catch (e: Throwable) {
                        // Other errors go to CrashShield for SdkSettings rather than propagating,
                        // so a failed app-link check does not stop the final activation below.
                        CrashShield.handle(SdkSettings::class.java, e)
                    }
                }

                val applicationContext: Context = SdkContext.getAppContext().applicationContext
                // Activation runs last and unconditionally, after every earlier step of this
                // branch has finished or been skipped.
                EventLogger(applicationContext, null).activate()
                return null
            }

            8 -> {
                val task = payload as ShutdownTask
                try {
                    // The scheduler is shut down before the resource is closed; if shutdown
                    // throws, close is never reached and the error propagates.
                    task.scheduler.shutdown()
                    (task.resource as ManagedResource).close()
                    return null
                } catch (t: Throwable) {
                    throw t
                }
            }

            9 -> {
                return ReactNativeFirebaseMessagingModule.e(payload as ReactNativeFirebaseMessagingModule)
            }

            10 -> {
                return ReactNativeFirebaseMessagingModule.m(payload as ReadableMap)
            }

            11 -> {
                val hostCache = payload as z_2
                try {
                    // On success b holds the canonical host name and c is set to the current time
                    // plus a.
                    hostCache.b = InetAddress.getLocalHost().canonicalHostName
                    hostCache.c = System.currentTimeMillis() + hostCache.a
                } finally {
                    // Clearing d in finally resets it even when the host lookup throws, so a
                    // failed lookup does not leave the flag set.
                    hostCache.d.set(false)
                }
                return null
            }

            12 -> {
                val aggregator = payload as io.sentry.metrics.a_2
                val builder = StringBuilder()
                for (entry in aggregator.a.entries) {
                    val iterator = (entry.value as Map<*, *>).values.iterator()
                    if (iterator.hasNext()) {
                        throw Outlines.unexpectedElement(iterator)
                    }
                }
                // The bytes are encoded with the charset held in the aggregator's b field.
                return builder.toString().toByteArray(io.sentry.metrics.a_2.b)
            }

            13 -> {
                val job = payload as GifCleanupJob
                val context: Context = job.context
                val config: CleverTapInstanceConfig = job.config
                // Mode 0 is Context.MODE_PRIVATE. The directory holds GIF files whose names are
                // epoch milliseconds followed by ".gif".
                val gifCacheDir: File? = context.getDir("CleverTap.Push", 0)
                if (gifCacheDir != null) {
                    try {
                        if (!gifCacheDir.exists()) {
                            return null
                        }
                        val files: Array<File> = gifCacheDir.listFiles() ?: return null
                        val cutoffTime: Long = System.currentTimeMillis()
                        // A file is deleted when its age is at least this many milliseconds. For
                        // example, with cutoffTime 200,000,000 a file named "100000000.gif" is
                        // 100,000,000 ms old and is removed, while "150000000.gif" at 50,000,000
                        // ms is kept.
                        val maxAge: Long = 86400000L // 24 hours in milliseconds
                        var deletedCount: Int = 0

                        for (file in files) {
                            // Directories and files without the .gif suffix are left untouched.
                            if (!file.isFile || !file.name.endsWith(".gif")) {
                                continue
                            }

                            try {
                                val name: String = file.name
                                // Everything before the last ".gif" must parse as a Long; a name
                                // like "abc.gif" throws NumberFormatException, which the catch
                                // below logs before moving on to the next file.
                                val timestampStr: String = name.substring(0, name.lastIndexOf(".gif"))
                                val fileTimestamp: Long = java.lang.Long.parseLong(timestampStr)
                                val age: Long = cutoffTime - fileTimestamp
                                if (age >= maxAge) {
                                    if (file.delete()) {
                                        deletedCount++
                                    } else {
                                        config.logger
                                        CtLog.verbose(config.accountId, "Failed to delete old GIF file: ${file.name}")
                                    }
                                }
                            } catch (e: Exception) {
                                config.logger
                                CtLog.verbose(config.accountId, "Skipping file with invalid file name format: ${file.name}")
                            }
                        }

                        // The summary is logged only when at least one file was removed; failed
                        // deletions are reported per file instead.
                        if (deletedCount > 0) {
                            config.logger
                            CtLog.verbose(config.accountId, "Cleaned up $deletedCount old animated notification files")
                        }
                    } catch (e: Exception) {
                        config.logger
                        CtLog.verbose(config.accountId, "Error during animated image cleanup: ${e.message}")
                    }
                }

                return null
            }

            14 -> {
                val context: Context = payload as FragmentActivity
                val firstTimeRequest: Boolean = RequestState.firstTimeRequest
                // The in-memory firstTimeRequest flag is copied into the "WizRocket" preferences,
                // and commit() writes it synchronously on this thread.
                val editor: SharedPreferences.Editor = context.getSharedPreferences("WizRocket", 0).edit().putBoolean("firstTimeRequest", firstTimeRequest)

                try {
                    editor.commit()
                } catch (e: Throwable) {
                    CtLog.error("CRITICAL: Failed to persist shared preferences!", e)
                }

                return null
            }

            15 -> {
                val context: Context = payload as Context
                // The flag defaults to true when nothing has been stored yet, so a fresh install
                // counts as a first-time request.
                RequestState.firstTimeRequest = PrefsStore.getPreferences(context).getBoolean("firstTimeRequest", true)
                return null
            }

            16 -> {
                val controller = payload as VariablesController
                CtLog.debug("variables", "init() called")
                // The work is only queued on the controller's task queue; this branch returns Unit
                // without waiting for it to run.
                controller.taskQueue.submit(IndexedCallback(10))
                return Unit
            }

            17 -> {
                // The payload is returned as is; the cast only confirms its type.
                return payload as AssetFileDescriptor
            }

            18 -> {
                val bridge = payload as AnalyticsBridge
                // Resetting analytics data needs only the bridge's context; nothing else on the
                // bridge is used.
                FirebaseAnalytics.getInstance(bridge.context as Context).resetAnalyticsData()
                return null
            }

            19 -> {
                val controller = (payload as CrashCore).controller
                // This check must pass before any marker file is touched, so this branch has to
                // run on the disk thread.
                ThreadChecks.ensureDiskThread()
                val marker: g1_2 = controller.crashMarker
                val fileStore = marker.c as FileStore
                val markerName = marker.b_3 as String
                var found = true

                // Without a marker file the result depends on native crash data: it stays true
                // only when there is a current session id whose native handler reports crash data.
                if (!File(fileStore.root as File, markerName).exists()) {
                    val sessionId: String? = controller.currentSessionId()
                    if (sessionId == null || !controller.nativeHandler.hasCrashData(sessionId)) {
                        found = false
                    }
                } else {
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        LogInstrumentation.v("FirebaseCrashlytics", "Found previous crash marker.", null)
                    }

                    val markerStore = marker.c as FileStore
                    // An existing marker file is deleted after it is found, so it yields true once
                    // and later runs fall back to the native-data check.
                    File(markerStore.root as File, markerName).delete()
                }

                return found
            }

            20 -> {
                val task = payload as PeriodicTask
                task.runOnce()
                return Unit
            }

            else -> {
                // Every id not matched above lands here, so an unknown taskId still runs a
                // settings request with whatever payload it was given.
                val cache = (payload as SettingsFetch).cache as VariableCache
                val client = cache.source as SettingsClient
                val request = cache.request as SettingsRequest
                val url = client.url as String
                var settings: JSONObject? = null
                // This check runs before the request is built, so the HTTP call below only
                // proceeds on the network thread.
                ThreadChecks.ensureNetworkThread()

                try {
                    val queryParams = SettingsClient.buildQueryParams(request)
                    val httpRequest = HttpRequestSpec()
                    httpRequest.url = url
                    httpRequest.queryParams = queryParams
                    // Headers start as an empty map; the fixed User-Agent and developer token are
                    // added first, then request-specific headers from applyHeaders.
                    httpRequest.headers = HashMap()
                    httpRequest.header("User-Agent", "Crashlytics Android SDK/19.4.3")
                    httpRequest.header("X-CRASHLYTICS-DEVELOPER-TOKEN", "470fa2b4ae81cd56ecbcda9735803434cec591fa")
                    SettingsClient.applyHeaders(httpRequest, request)
                    val requestMessage: String = "Requesting settings from $url"
                    // Level 3 is Log.DEBUG and level 2 is Log.VERBOSE, so the URL and the query
                    // parameters are logged at different verbosity.
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        LogInstrumentation.d("FirebaseCrashlytics", requestMessage, null)
                    }

                    val paramsMessage: String = "Settings query params were: $queryParams"
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        LogInstrumentation.v("FirebaseCrashlytics", paramsMessage, null)
                    }

                    settings = client.parseResponse(httpRequest.execute())
                } catch (e: IOException) {
                    LogInstrumentation.e("FirebaseCrashlytics", "Settings request failed.", e)
                }

                return settings
            }
        }
    }
}
