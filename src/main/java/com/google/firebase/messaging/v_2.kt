/*
 * Routes many unrelated callbacks through one object that holds a target, a payload and an action
 * code. Each method casts target and payload to the types it expects, so a caller must build the
 * instance with matching objects or the cast throws. Methods that serve several behaviors (e,
 * execute, onSuccess) branch on action, and any code not listed in a branch falls to its else
 * branch. The d method configures Sentry options from a React Native map and registers a new v_2
 * with action 8, holding the same bridge and options, as the before-send callback. enrichEvent
 * reads its target and payload as exactly that bridge and those options.
 */
package com.google.firebase.messaging

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.callbacks.AppTask
import autolog.AutoLogger
import baggage.TraceHeaderValues

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.clevertap.android.sdk.InAppNotificationActivity
import com.clevertap.android.sdk.inapp.CTInAppNotification
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.common.JavascriptException
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

import core.CoreState
import core.JsonConverter
import core.JsonFormatter
import core.MetaState

import events.Event
import events.EventListener

import files.FileCallback
import filetransfer.FileSource
import filetransfer.TransferSlave

import fragments.HtmlCoverFragment
import fragments.HtmlFooterFragment
import fragments.HtmlFullFragment
import fragments.HtmlHeaderFragment

import inapp.ActivityReadyCallback
import inapp.InAppController
import inapp.InAppTypeSwitchMap

import io.sentry.B1_2
import io.sentry.C1_2
import io.sentry.I0_2
import io.sentry.J0_2
import io.sentry.K0_2
import io.sentry.P0_2
import io.sentry.Q_2
import io.sentry.UncaughtExceptionHandlerIntegration
import io.sentry.a0_2
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.NdkIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.d1_2
import io.sentry.g0_2
import io.sentry.g1_2
import io.sentry.h0_2
import io.sentry.i1_2
import io.sentry.q1_2
import io.sentry.y1_2

import java.io.File
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URISyntaxException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import logging.Logger2

import metrics.DropReason

import org.json.JSONObject

import persistence.EventExecutor

import propagation.DebugStringBuilder

import safety.SafeCall

import scheduling.EventUploader

import sdk.ContextProvider
import sdk.SettingsManager

import settings.AppSettings

import synchronization.GuardedWork

import text.TextUtil

import util.CollectionHelper

/**
 * Callback shared by several call sites; [action] selects which behavior a call runs.
 */
class v_2(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val action: Int
) : Continuation<Any?, Any?>, a0_2, K0_2, q1_2, P0_2, I0_2, EventListener,
    SuccessListener, FileCallback, GuardedWork, ActivityReadyCallback {

    /**
     * Ignores the supplied activity and passes only the JSON payload to the controller's
     * prepareForDisplay.
     */
    override fun onActivityReady(activity: Activity) {
        val controller = target as InAppController
        val json = payload as JSONObject
        controller.prepareForDisplay(json)
    }

    /**
     * Stores the payload source and then the downloaded file on the slave before running its
     * onReady callback, so the callback sees both fields set; a null payload clears the source,
     * and a null onReady means nothing runs.
     */
    override fun onFileDownloaded(file: File) {
        val slave = target as TransferSlave
        val source = payload as FileSource?
        slave.source = source
        slave.file = file
        val runnable = slave.onReady
        runnable?.run()
    }

    /**
     * Fills the propagation's trace header values at most once per holder: it creates them lazily,
     * writes the sentry-* entries only while they are still mutable, then freezes them, so a
     * second call with the same propagation changes nothing.
     */
    override fun c(propagation: DebugStringBuilder) {
        val sdk = target as y1_2
        val scope = payload as J0_2
        var headerValues = propagation.headerValues as TraceHeaderValues?
        if (headerValues == null) {
            headerValues = TraceHeaderValues(sdk.getLogger())
            propagation.headerValues = headerValues
        }
        if (headerValues.mutable) {
            val propagationContext = scope.q
            val user = scope.b
            val replayId = scope.r
            headerValues.put("sentry-trace_id", (propagationContext.traceId as io.sentry.protocol.t_2).toString())
            headerValues.put("sentry-public_key", sdk.retrieveParsedDsn().b)
            headerValues.put("sentry-release", sdk.getRelease())
            headerValues.put("sentry-environment", sdk.getEnvironment())
            // The replay id entry is written only when the scope's replay id differs from the
            // constant t_2.b; otherwise that key is never put.
            if (io.sentry.protocol.t_2.b != replayId) {
                headerValues.put("sentry-replay_id", replayId.toString())
            }
            // A scope without a user yields a null user segment entry.
            headerValues.put("sentry-user_segment", if (user != null) TraceHeaderValues.userSegmentOf(user) else null)
            // Transaction, sample rate and sampled entries are put explicitly as null rather than
            // left out.
            headerValues.put("sentry-transaction", null)
            headerValues.put("sentry-sample_rate", null)
            headerValues.put("sentry-sampled", null)
            // Cleared last, after every entry is written, so the header values are frozen only
            // once they are complete.
            headerValues.mutable = false
        }
    }

    /**
     * Copies a React Native config map onto the Android options: SDK identity first, then each
     * setting only when its key is present, so absent keys keep the options' existing values. It
     * then builds session replay settings, the breadcrumb and before-send hooks, optionally
     * removes the crash-handling integrations, and records the bridge's current activity.
     */
    override fun d(sentryOptions: y1_2) {
        val bridge = target as io.sentry.react.c_2
        val config = payload as ReadableMap
        val options = sentryOptions as SentryAndroidOptions

        val logger = io.sentry.react.c_2.l
        // An existing SDK version keeps its version and only gets its name replaced; otherwise a
        // fresh one is created with the React Native Java name.
        var sdkVersion = options.getSdkVersion()
        if (sdkVersion == null) {
            sdkVersion = io.sentry.protocol.r_2("sentry.java.android.react-native", "7.22.6")
        } else {
            sdkVersion.a = "sentry.java.android.react-native"
        }
        g1_2.G().A("npm:@sentry/react-native", "6.22.0")
        // The client name is name plus slash plus version, e.g. name
        // sentry.java.android.react-native and version V give sentry.java.android.react-native/V.
        options.setSentryClientName(sdkVersion.a + "/" + sdkVersion.b)
        options.setNativeSdkName("sentry.native.android.react-native")
        options.setSdkVersion(sdkVersion)

        // Debug can only be switched on here; a false value leaves the current setting unchanged.
        if (config.hasKey("debug") && config.getBoolean("debug")) {
            options.setDebug(true)
        }
        // A missing key or a null string falls to the else branch, so setDsn is called on every
        // path.
        if (config.hasKey("dsn") && config.getString("dsn") != null) {
            val dsn = config.getString("dsn")
            logger.j(i1_2.INFO, TextUtil.concat("Starting with DSN: '", dsn, "'"))
            options.setDsn(dsn)
        } else {
            options.setDsn("")
        }
        if (config.hasKey("sampleRate")) options.setSampleRate(config.getDouble("sampleRate"))
        if (config.hasKey("sendClientReports")) options.setSendClientReports(config.getBoolean("sendClientReports"))
        if (config.hasKey("maxBreadcrumbs")) options.setMaxBreadcrumbs(config.getInt("maxBreadcrumbs"))
        if (config.hasKey("maxCacheItems")) options.setMaxCacheItems(config.getInt("maxCacheItems"))
        if (config.hasKey("environment") && config.getString("environment") != null) {
            options.setEnvironment(config.getString("environment"))
        }
        if (config.hasKey("release") && config.getString("release") != null) {
            options.setRelease(config.getString("release"))
        }
        if (config.hasKey("dist") && config.getString("dist") != null) {
            options.setDist(config.getString("dist"))
        }
        if (config.hasKey("enableAutoSessionTracking")) {
            options.setEnableAutoSessionTracking(config.getBoolean("enableAutoSessionTracking"))
        }
        if (config.hasKey("sessionTrackingIntervalMillis")) {
            // The config holds an int, widened to the long the option takes; the same applies to
            // shutdownTimeout.
            options.setSessionTrackingIntervalMillis(config.getInt("sessionTrackingIntervalMillis").toLong())
        }
        if (config.hasKey("shutdownTimeout")) {
            options.setShutdownTimeoutMillis(config.getInt("shutdownTimeout").toLong())
        }
        if (config.hasKey("enableNdkScopeSync")) {
            options.setEnableScopeSync(config.getBoolean("enableNdkScopeSync"))
        }
        if (config.hasKey("attachStacktrace")) {
            options.setAttachStacktrace(config.getBoolean("attachStacktrace"))
        }
        if (config.hasKey("attachThreads")) {
            options.setAttachThreads(config.getBoolean("attachThreads"))
        }
        if (config.hasKey("attachScreenshot")) {
            options.setAttachScreenshot(config.getBoolean("attachScreenshot"))
        }
        if (config.hasKey("attachViewHierarchy")) {
            options.setAttachViewHierarchy(config.getBoolean("attachViewHierarchy"))
        }
        if (config.hasKey("sendDefaultPii")) {
            options.setSendDefaultPii(config.getBoolean("sendDefaultPii"))
        }
        if (config.hasKey("maxQueueSize")) {
            options.setMaxQueueSize(config.getInt("maxQueueSize"))
        }
        if (config.hasKey("enableNdk")) {
            options.setEnableNdk(config.getBoolean("enableNdk"))
        }
        // A boolean spotlight sets enablement from its value and takes the URL from
        // defaultSidecarUrl; a string spotlight enables it and uses the string itself as the URL;
        // any other type is ignored.
        if (config.hasKey("spotlight")) {
            if (config.getType("spotlight") == ReadableType.Boolean) {
                options.setEnableSpotlight(config.getBoolean("spotlight"))
                options.setSpotlightConnectionUrl(config.getString("defaultSidecarUrl"))
            } else if (config.getType("spotlight") == ReadableType.String) {
                options.setEnableSpotlight(true)
                options.setSpotlightConnectionUrl(config.getString("spotlight"))
            }
        }

        // The replay settings object is created and set on the options even when no replay keys
        // are present.
        val replayVersion = io.sentry.protocol.r_2("sentry.javascript.react-native", "6.22.0")
        val sessionReplay = C1_2(false, replayVersion)
        if (config.hasKey("replaysSessionSampleRate") || config.hasKey("replaysOnErrorSampleRate")) {
            // Each sample rate is passed as null when its own key is missing, so only the rate
            // that was given is set.
            sessionReplay.d(if (config.hasKey("replaysSessionSampleRate")) config.getDouble("replaysSessionSampleRate") else null)
            sessionReplay.c(if (config.hasKey("replaysOnErrorSampleRate")) config.getDouble("replaysOnErrorSampleRate") else null)
            if (config.hasKey("replaysSessionQuality")) {
                val string = config.getString("replaysSessionQuality")
                // Quality matching ignores case, e.g. HIGH lowercases to high and maps to HIGH; a
                // null string, an unknown value or any exception gives MEDIUM.
                val quality = if (string == null) {
                    B1_2.MEDIUM
                } else {
                    try {
                        when (string.lowercase(Locale.ROOT)) {
                            "low" -> B1_2.LOW
                            "medium" -> B1_2.MEDIUM
                            "high" -> B1_2.HIGH
                            else -> B1_2.MEDIUM
                        }
                    } catch (e: Exception) {
                        B1_2.MEDIUM
                    }
                }
                sessionReplay.g = quality
            }
            if (config.hasKey("mobileReplayOptions")) {
                val map = config.getMap("mobileReplayOptions")
                if (map != null) {
                    // Masking defaults to on: an absent key gives true, and only an explicit false
                    // turns text or image masking off.
                    sessionReplay.b(!map.hasKey("maskAllText") || map.getBoolean("maskAllText"))
                    sessionReplay.a(!map.hasKey("maskAllImages") || map.getBoolean("maskAllImages"))
                    // Vector masking adds the SVG view class name to the list c, so a missing
                    // maskAllVectors key also adds it.
                    if (!map.hasKey("maskAllVectors") || map.getBoolean("maskAllVectors")) {
                        sessionReplay.c.add("com.horcrux.svg.SvgView")
                    }
                    // The replay class a_2 is added to the same list c and also stored in e, and
                    // class b is stored in f_2, whatever the mask flags were.
                    val name = io.sentry.react.replay.a_2::class.java.name
                    sessionReplay.c.add(name)
                    sessionReplay.e = name
                    sessionReplay.f_2 = io.sentry.react.replay.b::class.java.name
                }
            }
        }
        options.setSessionReplay(sessionReplay)
        // The replay controller gets its hook only when field a or field b of the replay settings
        // is non-null.
        if (sessionReplay.a != null || sessionReplay.b != null) {
            options.getReplayController().i(io.sentry.react.g())
        }

        // Scheme and host of the DSN, or null when the DSN is missing or malformed.
        val dsn = config.getString("dsn")
        var dsnHost: String? = null
        if (dsn != null) {
            try {
                val uri = URI(dsn)
                dsnHost = uri.scheme + "://" + uri.host
            } catch (e: URISyntaxException) {
                dsnHost = null
            }
        }
        val devServerUrl = config.getString("devServerUrl")
        // The breadcrumb filter receives the DSN host (null if absent or unparsable) and the dev
        // server URL, with selector 2.
        options.setBeforeBreadcrumb(io.sentry.react.b(dsnHost, devServerUrl, 2))

        // Exceptions of type JavascriptException are excluded from capture by these options.
        options.addIgnoredExceptionForType(JavascriptException::class.java)
        // The before-send callback is a v_2 with action 8 whose target is the bridge and payload
        // the options, the pair enrichEvent casts to.
        options.setBeforeSend(v_2(bridge, options, 8))
        // Only an explicit false removes the three crash-handling integrations; an absent key or
        // true keeps them all.
        if (config.hasKey("enableNativeCrashHandling") && !config.getBoolean("enableNativeCrashHandling")) {
            val integrations = options.getIntegrations()
            for (integration in integrations) {
                if (integration !is UncaughtExceptionHandlerIntegration &&
                    integration !is AnrIntegration &&
                    integration !is NdkIntegration
                ) {
                    continue
                }
                integrations.remove(integration)
            }
        }
        logger.j(i1_2.INFO, String.format("Native Integrations '%s'", options.getIntegrations()))

        // The holder's weak reference is replaced only when it is empty, cleared, or points at a
        // different activity.
        val currentActivity = bridge.a.currentActivity
        if (currentActivity != null) {
            val holder = io.sentry.android.core.C.b
            val reference: Reference<*>? = holder.a as WeakReference<*>?
            if (reference == null || reference.get() !== currentActivity) {
                holder.a = WeakReference(currentActivity)
            }
        }
    }

    /**
     * Mutates the scope according to action: 6 binds a transaction, 7 sets or clears the user, and
     * every other code sets or removes a named context.
     */
    override fun e(scope: J0_2) {
        when (action) {
            6 -> {
                val gesture = target as io.sentry.android.core.internal.gestures.e
                val transaction = payload as Q_2
                // The check and the bind run under the scope's lock on m, so two callers cannot
                // both find the slot empty and both bind.
                synchronized(scope.m) {
                    if (scope.a == null) {
                        scope.f(transaction)
                    } else {
                        gesture.c.getLogger().j(
                            i1_2.DEBUG,
                            "Transaction '%s' won't be bound to the Scope since there's one already in there.",
                            transaction.getName()
                        )
                    }
                    return
                }
            }
            7 -> {
                val user = target as ReadableMap?
                val extra = payload as ReadableMap?
                if (user == null && extra == null) {
                    scope.g(null)
                } else {
                    val userEntity = io.sentry.protocol.E_2()
                    if (user != null) {
                        if (user.hasKey("email")) userEntity.a = user.getString("email")
                        if (user.hasKey("id")) userEntity.b = user.getString("id")
                        if (user.hasKey("username")) userEntity.c = user.getString("username")
                        if (user.hasKey("ip_address")) userEntity.e = user.getString("ip_address")
                        if (user.hasKey("segment")) userEntity.d_2 = user.getString("segment")
                    }
                    // Only entries whose string value is non-null are kept, so a key mapped to
                    // null never reaches the user data.
                    if (extra != null) {
                        val map = HashMap<String, String>()
                        val iterator = extra.keySetIterator()
                        while (iterator.hasNextKey()) {
                            val key = iterator.nextKey()
                            val value = extra.getString(key)
                            if (value != null) map[key] = value
                        }
                        userEntity.h = CollectionHelper.copyMap(map)
                    }
                    scope.g(userEntity)
                }
            }
            else -> {
                // The payload string is the context key: a null map removes that key, otherwise
                // the map replaces its entry and every scope observer receives the whole contexts
                // object, not just the changed entry.
                val readableMap = target as ReadableMap?
                val str = payload as String
                if (readableMap == null) {
                    scope.o.remove(str)
                } else {
                    val map = readableMap.toHashMap()
                    val contexts = scope.o
                    contexts.put(str, map)
                    for (observer in scope.j.getScopeObservers()) {
                        observer.c(contexts)
                    }
                }
            }
        }
    }

    /**
     * Action 15 deletes stored events by id and any other action records dropped-event counts;
     * both return null.
     */
    override fun execute(): Any? {
        when (action) {
            15 -> {
                val uploader = target as EventUploader
                val eventIds = payload as Iterable<*>
                val store = uploader.eventStore as EventExecutor
                // An empty id list skips the statement entirely, so no DELETE with an empty IN
                // clause is built.
                if (eventIds.iterator().hasNext()) {
                    val statement = "DELETE FROM events WHERE _id in " + EventExecutor.toInClause(eventIds)
                    store.getDb().compileStatement(statement).execute()
                }
                return null
            }
            else -> {
                // The payload maps a key to an Int count; e.g. an entry k to 3 records 3 dropped
                // events for k with reason INVALID_PAYLOD.
                val uploader = target as EventUploader
                for (entry in (payload as HashMap<*, *>).entries) {
                    val recorder = uploader.metricsStore
                    val droppedCount = (entry.value as Int).toLong()
                    val key = entry.key as String
                    (recorder as EventExecutor).recordDroppedEvent(droppedCount, DropReason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }

    /**
     * Tags events by the name of their SDK: the Java and native React Native names get origin
     * android with environment java or native, and any other name gets no tags.
     */
    fun enrichEvent(event: d1_2): d1_2 {
        val bridge = target as io.sentry.react.c_2
        val options = payload as SentryAndroidOptions

        val sdk = event.c
        if (sdk != null) {
            when (sdk.a) {
                "sentry.java.android.react-native" -> {
                    event.a("event.origin", "android")
                    event.a("event.environment", "java")
                }
                "sentry.native.android.react-native" -> {
                    event.a("event.origin", "android")
                    event.a("event.environment", "native")
                }
            }
        }

        val sdkVersion = options.getSdkVersion()
        val eventSdk = event.c
        // For JavaScript events, packages and integrations from the options' SDK version are
        // registered with g1_2.G(); when either set is null the global set itself is iterated
        // instead.
        if (eventSdk != null && "sentry.javascript.react-native" == eventSdk.a && sdkVersion != null) {
            val packages = sdkVersion.c
            val packageSet = packages ?: g1_2.G().c as CopyOnWriteArraySet<io.sentry.protocol.u_2>
            // Iteration runs over a copied list, so entries added to the global sets by A or z
            // during the loop do not affect it.
            for (pkg in CopyOnWriteArrayList(packageSet)) {
                g1_2.G().A(pkg.a, pkg.b)
            }
            val integrations = sdkVersion.d
            val integrationSet = integrations ?: g1_2.G().b_3 as CopyOnWriteArraySet<String>
            for (integration in CopyOnWriteArrayList(integrationSet)) {
                g1_2.G().z(integration)
            }
            event.c = eventSdk
        }
        return event
    }

    /**
     * Reads the next value by trying v, then u, then w on the same reader, returning the first
     * that does not throw; an exception from w propagates to the caller.
     */
    override fun g(): Any? {
        val reader = target as g0_2
        val tokenReader = payload as h0_2
        return try {
            (tokenReader.b_3 as io.sentry.vendor.gson.stream.a_2).v()
        } catch (e: Exception) {
            try {
                (tokenReader.b_3 as io.sentry.vendor.gson.stream.a_2).u()
            } catch (e2: Exception) {
                (tokenReader.b_3 as io.sentry.vendor.gson.stream.a_2).w()
            }
        }
    }

    /**
     * Starts the auto logger task only when the app settings enable auto logging and the loaded
     * settings flag is also on; every failure is handed to SafeCall.handleThrowable for the class
     * or object involved instead of escaping.
     */
    fun initializeOnce() {
        val appSettings = target as AppSettings?
        val appId = payload as String?
        if (!SafeCall.isCrashing(AutoLogger::class.java)) {
            try {
                var settingEnabled = false
                val autoLogEnabled = appSettings != null && appSettings.autoLogEnabled
                val provider = ContextProvider.INSTANCE
                val settingsManager = SettingsManager.INSTANCE
                if (!SafeCall.isCrashing(SettingsManager::class.java)) {
                    try {
                        // If loading settings throws, settingEnabled stays false and the auto
                        // logger is not started.
                        SettingsManager.INSTANCE.loadSettings()
                        settingEnabled = SettingsManager.autoLogging.isEnabled()
                    } catch (e: Throwable) {
                        SafeCall.handleThrowable(SettingsManager::class.java, e)
                    }
                }
                if (autoLogEnabled && settingEnabled) {
                    val autoLogger = AutoLogger.INSTANCE
                    if (!SafeCall.isCrashing(autoLogger)) {
                        try {
                            // Starts only once per process.
                            if (!AutoLogger.started) {
                                AutoLogger.started = true
                                // The started flag is set before the task is queued, so a later
                                // call in this process skips scheduling even if the task has not
                                // run yet.
                                ContextProvider.getExecutor().execute(AppTask(appId, 3))
                            }
                        } catch (e: Throwable) {
                            SafeCall.handleThrowable(autoLogger, e)
                        }
                    }
                }
            } catch (e: Throwable) {
                SafeCall.handleThrowable(AutoLogger::class.java, e)
            }
        }
    }

    /**
     * Forwards the event to the first listener and then the second; if the first throws, the
     * second never receives it.
     */
    override fun dispatchEvent(event: Event) {
        val first = target as EventListener
        val second = payload as EventListener
        first.dispatchEvent(event)
        second.dispatchEvent(event)
    }

    /**
     * Action 13 stores install referrer data from the result; any other action decides whether and
     * how to show an in-app notification.
     */
    override fun onSuccess(result: Any?) {
        when (action) {
            13 -> {
                val debugMeta = target as io.sentry.internal.debugmeta.c_2
                val client = payload as InstallReferrerClient
                val details = result as ReferrerDetails
                val coreState = debugMeta.c as CoreState
                val metaState = coreState.metaState
                val config = coreState.config
                try {
                    val installReferrer = details.installReferrer
                    // Click and install-begin times are stored before the referrer is pushed, and
                    // the sent flag is set only after the push returns.
                    metaState.referrerClickTime = details.referrerClickTimestampSeconds
                    metaState.installBeginTime = details.installBeginTimestampSeconds
                    coreState.analyticsManager.pushInstallReferrer(installReferrer)
                    metaState.installReferrerDataSent = true
                    config.c()
                    Logger2.info(config.a, "Install Referrer data set [Referrer URL-$installReferrer]")
                } catch (e: NullPointerException) {
                    // On a NullPointerException config.c is still called, the referrer client
                    // connection is ended, and the sent flag is left false.
                    config.c()
                    Logger2.info(
                        config.a,
                        "Install referrer client null pointer exception caused by Google Play Install Referrer library - " + e.message
                    )
                    client.endConnection()
                    metaState.installReferrerDataSent = false
                }
            }
            else -> {
                val controller = target as InAppController
                val notification = payload as CTInAppNotification
                val shouldShow = result as Boolean
                // A false result skips display and moves straight to the next notification.
                if (shouldShow) {
                    val activity = MetaState.getCurrentActivity()
                    if (controller.callbackManager.inAppListener != null) {
                        val extras = notification.x
                        if (extras != null) {
                            JsonConverter.toMap(extras)
                        } else {
                            HashMap<String, Any>()
                        }
                    }
                    Logger2.verbose(controller.defaultLogTag, "Attempting to show next In-App")
                    // The checks run in order, and the first three queue the notification for
                    // later instead of dropping it.
                    if (!MetaState.appForeground) {
                        InAppController.pendingNotifications.add(notification)
                        Logger2.verbose(controller.defaultLogTag, "Not in foreground, queueing this In App")
                    } else if (InAppController.currentlyDisplaying != null) {
                        InAppController.pendingNotifications.add(notification)
                        Logger2.verbose(controller.defaultLogTag, "In App already displaying, queueing this In App")
                    } else if (!controller.canShowOnActivity(activity)) {
                        InAppController.pendingNotifications.add(notification)
                        Logger2.verbose(controller.defaultLogTag, "Not showing In App on blacklisted activity, queuing this In App")
                    } else if (System.currentTimeMillis() / 1000 > notification.n) {
                        Logger2.debug("InApp has elapsed its time to live, not showing the InApp")
                    } else {
                        if ("custom-html" == notification.u) {
                            // Only a known disconnected network blocks HTML in-apps.
                            val context = controller.context
                            var online = true
                            try {
                                val manager = context.getSystemService("connectivity") as? ConnectivityManager
                                if (manager != null) {
                                    val activeNetworkInfo: NetworkInfo? = manager.activeNetworkInfo
                                    online = activeNetworkInfo != null && activeNetworkInfo.isConnected
                                }
                            } catch (e: Exception) {
                                // A failure while querying connectivity counts as online.
                                online = true
                            }
                            if (!online) {
                                Logger2.debugWithTag(
                                    controller.defaultLogTag,
                                    "Not showing HTML InApp due to no internet. An active internet connection is required to display the HTML InApp"
                                )
                                // The next notification is tried without currentlyDisplaying ever
                                // having been set for this one.
                                controller.showNext()
                                return
                            }
                        }
                        // Set before dispatch so later calls see a notification on screen and
                        // queue theirs; each failure path below resets it to null.
                        InAppController.currentlyDisplaying = notification
                        val type = notification.c
                        // Types mapped to 1..10 open in a separate activity; the rest are shown as fragments.
                        val fragment: Fragment? = when (if (type == null) -1 else InAppTypeSwitchMap.`$SwitchMap$inapp$InAppType`[type.ordinal]) {
                            1, 2, 3, 4, 5, 6, 7, 8, 9, 10 -> {
                                try {
                                    // A missing activity is thrown into the catch below, which
                                    // clears currentlyDisplaying and stops.
                                    if (activity == null) throw IllegalStateException("Current activity reference not found")
                                    Logger2.debug("Displaying In-App: " + JsonFormatter.format(notification.f))
                                    val cfg = controller.config
                                    InAppNotificationActivity.f
                                    val intent = Intent(activity, InAppNotificationActivity::class.java)
                                    intent.putExtra("inApp", notification)
                                    intent.putExtra("config", cfg)
                                    activity.startActivity(intent)
                                    // The activity path yields a null fragment, so the fragment
                                    // block is skipped and currentlyDisplaying stays set.
                                    null
                                } catch (th: Throwable) {
                                    Logger2.warn(
                                        "Please verify the integration of your app. It is not setup to support in-app notifications yet.",
                                        th
                                    )
                                    InAppController.currentlyDisplaying = null
                                    return
                                }
                            }
                            11 -> HtmlCoverFragment()
                            12 -> HtmlFullFragment()
                            13 -> HtmlHeaderFragment()
                            14 -> HtmlFooterFragment()
                            // Type 15 hands the notification to presentTemplate and returns with
                            // currentlyDisplaying still set.
                            15 -> {
                                controller.presentTemplate(notification)
                                return
                            }
                            else -> {
                                Logger2.debugWithTag(controller.defaultLogTag, "Unknown InApp Type found: $type")
                                InAppController.currentlyDisplaying = null
                                return
                            }
                        }
                        // The fragment gets the notification and config as arguments, and is added
                        // over android.R.id.content with fade animations, tagged with field u of
                        // the notification.
                        if (fragment != null) {
                            Logger2.debug("Displaying In-App: " + JsonFormatter.format(notification.f))
                            val hostActivity = activity
                            val cfg = controller.config
                            val p = controller.defaultLogTag
                            try {
                                // A host that is not a FragmentActivity fails this cast; a null
                                // activity fails too and reaches the generic catch.
                                val transaction = (hostActivity as FragmentActivity).supportFragmentManager.beginTransaction()
                                val args = Bundle()
                                args.putParcelable("inApp", notification)
                                args.putParcelable("config", cfg)
                                fragment.setArguments(args)
                                transaction.setCustomAnimations(
                                    android.R.animator.fade_in,
                                    android.R.animator.fade_out
                                )
                                transaction.add(
                                    android.R.id.content,
                                    fragment,
                                    notification.u
                                )
                                Logger2.verbose(p, "calling InAppFragment ${notification.b}")
                                // commitNow attaches the fragment synchronously before the method
                                // returns.
                                transaction.commitNow()
                                return
                            } catch (th: ClassCastException) {
                                Logger2.error(
                                    p,
                                    "Fragment not able to render, please ensure your Activity is an instance of AppCompatActivity",
                                    th
                                )
                            } catch (th: Throwable) {
                                Logger2.error(p, "Fragment not able to render", th)
                            }
                            // Reached only after a rendering failure, so the slot is freed for the
                            // next notification.
                            InAppController.currentlyDisplaying = null
                        }
                    }
                } else {
                    controller.showNext()
                }
            }
        }
    }

    /**
     * Removes the payload key from the map in field b of the target while holding the target's
     * monitor, then returns the task unchanged.
     */
    override fun then(task: Task<Any?>): Any? {
        val messaging = target as j
        val key = payload as String
        synchronized(messaging) {
            (messaging.b as ArrayMap<String, Any?>).remove(key)
            return task
        }
    }
}
