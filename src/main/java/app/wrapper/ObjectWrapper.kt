/*
 * Holds one untyped value together with an integer kind chosen by the constructor, and most
 * methods work by casting that value to the type they need, so only the methods that match the
 * constructor used can run without a ClassCastException. One path keeps a priority-ordered entry
 * list: addSorted and mergeFrom build it and toString prints it. Another is a recursive JSON
 * writer. In it, writeValue dispatches on the runtime type, calls writeCollection and writeMap for
 * containers and falls back to a ReflectionSerializer held as the value. A bitmap pool adds
 * handed-out bitmaps to a tracked set in get and removes them in release. The remaining methods
 * are standalone handlers for location-settings failures, push-token task results, trace sampling,
 * native library recovery and ending a phone call. Among the shown members, only toString reads
 * kind.
 */
package app.wrapper

import actions.CompletionCallback
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.location.LocationManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import appcontext.ContextProvider
import bitmaps.BitmapDownloadRequest
import bitmaps.BitmapDownloadRequestHandler
import callbacks.SuccessCallback
import calls.CallTerminator
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoSource
import com.facebook.soloader.z_2
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.internal.mlkit_vision_barcode.zzra
import com.google.android.gms.internal.mlkit_vision_barcode.zzrb
import com.google.android.gms.internal.mlkit_vision_barcode.zzrd
import com.google.android.gms.internal.mlkit_vision_barcode.zzrs
import com.google.android.gms.internal.mlkit_vision_barcode.zzwe
import com.google.android.gms.internal.mlkit_vision_barcode.zzwo
import com.google.android.gms.internal.mlkit_vision_barcode.zzws
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.ndk.g
import com.google.firebase.messaging.w
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import data.DataListener
import data.DataStore
import dates.DateUtils
import downloads.DownloadStatus
import downloads.DownloadedBitmap
import events.DataEvent
import files.FileProvider
import helpers.Helpers
import imaging.BitmapUtils
import io.sentry.ILogger
import io.sentry.U1_2
import io.sentry.g1_2
import io.sentry.i0_2
import io.sentry.i1_2
import io.sentry.protocol.s_2
import io.sentry.protocol.y_2
import io.sentry.util.f
import io.sentry.vendor.gson.stream.JsonWriter
import io.sentry.y1_2
import location.LocationChangeListener
import location.LocationClient
import location.LocationError
import location.LocationOptions
import logging.Logger2
import mlkit.ModuleSupport
import ordering.PriorityEntry
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pools.Pool
import push.PushTokenHandler
import push.PushType
import push.PushTypes
import recovery.RecoveryStrategy
import registry.Registry
import results.ResultConsumer
import sampling.SamplingContext
import serialization.ReflectionSerializer
import shapes.ShapeTrim
import streams.StreamHandler
import templates.TemplateListWriter
import tracing.Span
import v1.DebugStringBuilder
import validation.Preconditions
import values.ValueSink
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.URI
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Currency
import java.util.Date
import java.util.HashSet
import java.util.IdentityHashMap
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlin.math.ceil
import kotlin.math.pow

/**
 * Implements many unrelated interfaces over the same value field. The caller must pick the
 * constructor whose value suits the interface it will use, because nothing checks this beyond the
 * casts inside each method.
 */
class ObjectWrapper :
    FileProvider,
    CallTerminator,
    OnFailureListener,
    RecoveryStrategy,
    OnCompleteListener<Any?>,
    Pool,
    SuccessCallback,
    ResultConsumer,
    DataListener,
    ValueSink,
    zzwo,
    BitmapDownloadRequestHandler,
    StreamHandler {

    /**
     * Fixed by the constructor. Kind 6 makes toString render a JSON array, kind 20 makes it print
     * the entry list, and every other kind falls back to the default object text.
     */
    @JvmField
    val kind: Int

    /**
     * Mutable because addSorted creates the entry list lazily when it is still null, and mergeFrom
     * may pre-size it.
     */
    @JvmField
    var value: Any? = null

    /**
     * Stores the pair exactly as given, with no check that the value suits the kind.
     */
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * Builds a two-element JSONArray. Element 0 is the header object unchanged. Element 1 is an
     * object with type "templatePayload" and a "definitions" array that Helpers.putJsonArray fills
     * from the template list. Kind 6 lets toString print this array.
     */
    @Throws(JSONException::class)
    constructor(templates: ArrayList<*>, header: JSONObject) {
        kind = 6
        val array = JSONArray()
        array.put(header)
        val definitions = JSONObject()
        definitions.put("type", "templatePayload")
        Helpers.putJsonArray(definitions, "definitions", TemplateListWriter(templates, 1))
        array.put(definitions)
        value = array
    }

    /**
     * Kind 28. The stored handler receives every request whose URL is not blank in downloadBitmap.
     */
    constructor(iBitmapDownloadRequestHandler: ShapeTrim) {
        kind = 28
        value = iBitmapDownloadRequestHandler
    }

    /**
     * Kind 23. The options are checked for null before they are stored, because resolveSampling
     * casts and dereferences them without further checks.
     */
    constructor(options: y1_2) {
        kind = 23
        Preconditions.requireNonNull(options, "options are required")
        value = options
    }

    /**
     * Kind 21. The serializer stored here is what writeValue calls, through this.value, for any
     * type it has no branch for. maxDepth is passed straight through.
     */
    constructor(maxDepth: Int) {
        kind = 21
        value = ReflectionSerializer(maxDepth, 6)
    }

    /**
     * The marker byte is never read; it only gives this constructor a distinct signature. Kinds 1
     * and 20 leave the value null, kind 15 stores a private SharedPreferences file, kind 16 stores
     * the Registry singleton, kind 29 stores an identity-based set, and any other kind stores a
     * HashSet. Only the set kinds work with get and release.
     */
    constructor(marker: Byte, kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> {}
            15 -> {
                val sharedPreferences: SharedPreferences = ContextProvider.getApplicationContext()
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE)
                val tokenCachingStrategyFactory = io.sentry.hints.i_2()
                value = sharedPreferences
            }
            16 -> value = Registry.getInstance()
            20 -> value = null
            // Backed by an IdentityHashMap, so membership is decided by reference (==) rather than
            // equals.
            29 -> value = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
            else -> value = HashSet<Any?>()
        }
    }

    /**
     * Kind 12 keeps only a weak reference, so the wrapper does not keep the context alive. Every
     * other kind looks up the TelephonyManager that endPhoneCall later casts the value to.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> value = WeakReference(context)
            else -> value = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
    }

    /**
     * This accessor and the other file getters all read fields of the same g instance, so the
     * value must be a g for any of them to work.
     */
    override fun getPrimaryFile(): File = (value as g).e

    /**
     * Returns null when field a of the g value is null, and otherwise casts its field c to Span.
     */
    override fun getCurrentSpan(): Span? {
        val spanWrapper = (value as g).a
        return spanWrapper?.c as Span?
    }

    /**
     * Performs an insertion step that keeps the list sorted by ascending priority. The new entry
     * goes just before the first entry with a strictly greater priority, so equal priorities keep
     * their arrival order. Example: priorities [1, 3, 3, 5] plus a new 3 stops at index 3 (5 > 3),
     * giving [1, 3, 3, new 3, 5].
     */
    fun addSorted(entry: PriorityEntry) {
        // The kind 20 constructor leaves the value null, so the first insertion creates the list.
        if (value == null) {
            value = ArrayList<PriorityEntry>()
        }
        val list = value as ArrayList<PriorityEntry>
        for (i in list.indices) {
            if (list[i].descriptor.priority > entry.descriptor.priority) {
                list.add(i, entry)
                return
            }
        }
        // Reached when the list is empty or no existing priority is greater, so the entry goes at
        // the end.
        list.add(entry)
    }

    override fun onDataReceived(`object`: Any) {
        val decision = `object` as DataEvent
        (value as DataStore).javaClass
    }

    /**
     * Two reflective paths. The first gets the internal telephony object through getITelephony and
     * calls endCall on it. If anything in that path throws, the second tries getITelephonyMSim
     * with SIM slots 0 and 1. The result is false only when the second path throws or returns
     * null.
     */
    override fun endPhoneCall(): Boolean {
        val telephonyManager = value as TelephonyManager
        return try {
            var method: Method? =
                telephonyManager.javaClass.getDeclaredMethod("getITelephony")
            // The target methods need not be public, so access checks are switched off before
            // invoking.
            method!!.isAccessible = true
            val obj1 = method.invoke(telephonyManager)
            if (obj1 != null) {
                method = obj1.javaClass.getDeclaredMethod("endCall")
                method!!.isAccessible = true
                method.invoke(obj1)
            }
            // Also returned when getITelephony yields null and endCall is never called.
            true
        } catch (e: Exception) {
            // Entered on any exception from the first path, including an InvocationTargetException
            // thrown by endCall itself.
            try {
                val method: Method =
                    telephonyManager.javaClass.getDeclaredMethod("getITelephonyMSim")
                method.isAccessible = true
                val obj1 = method.invoke(telephonyManager)
                if (obj1 != null) {
                    // Tries the first SIM slot and falls back to the second one
                    if (invokeEndCall(arrayOf<Any>(0), obj1) == false) {
                        // Reached only when the slot 0 call returned exactly Boolean false. A null
                        // or true result skips slot 1, and an exception from either call lands in
                        // the catch below and yields false.
                        invokeEndCall(arrayOf<Any>(1), obj1)
                    }
                    // Returned whether or not the slot 1 attempt succeeded.
                    true
                } else {
                    false
                }
            } catch (e2: Exception) {
                false
            }
        }
    }

    /**
     * Acts only when the error is a z_2. It checks that the app's native library directory exists,
     * then takes the first seen source of type b and lists its libraries that are absent from that
     * directory. If any are absent, it calls d(0) on that source and sets bit 1 of b_3 on every
     * other source of type e. Any problem along the way returns false.
     */
    override fun recoverMissingLibraries(t: UnsatisfiedLinkError, seenSoSources: Array<SoSource?>): Boolean {
        val isSoLoaderError = t is z_2
        if (!isSoLoaderError) return false
        LogInstrumentation.e("SoLoader", "Checking /data/app missing libraries.")
        // The value must be a Context here; only its native library directory is used.
        val nativeLibDir = File((value as Context).applicationInfo.nativeLibraryDir)
        if (!nativeLibDir.exists()) {
            LogInstrumentation.e("SoLoader", "Native library directory $nativeLibDir does not exist, exiting /data/app recovery.")
            return false
        }

        val missingLibraries: MutableList<String?> = ArrayList<String?>()

        for (seenSoSource in seenSoSources) {

            if (seenSoSource is com.facebook.soloader.b) {
                val unpackingSoSource =
                    seenSoSource

                try {
                    // Ensure all libs are in the right place as expected
                    for (lib in unpackingSoSource.f()) {
                        // Each library name is resolved relative to the native library directory.
                        // A name "libx.so" is checked as a file of that name directly inside the
                        // directory.
                        val fullLibPath = File(nativeLibDir, lib.a)
                        if (!fullLibPath.exists()) {
                            missingLibraries.add(lib.a)
                        }
                    }

                    // Returns false as soon as nothing is missing, so the flags in the second loop
                    // are not set in that case.
                    if (missingLibraries.isEmpty()) {
                        LogInstrumentation.e("SoLoader", "No libraries missing from $nativeLibDir")
                        return false
                    }

                    LogInstrumentation.e("SoLoader", "Missing libraries from $nativeLibDir: ${missingLibraries.toString()}, will run prepare on tbe backup so source")

                    // unpack libs for the backup
                    unpackingSoSource.d(0)
                } catch (e: Exception) {
                    // Any exception while listing or unpacking abandons recovery, leaving the
                    // other sources' flags untouched.
                    LogInstrumentation.e("SoLoader",
                        "Encountered an exception while recovering from /data/app failure ",
                        e)
                    return false
                }
                // Only the first source of type b is examined.
                break
            }
        }
        // When no source of type b was seen, the first loop ends without a check and control still
        // reaches this loop, so the method returns true.
        for (seenSoSource in seenSoSources) {
            if (seenSoSource is com.facebook.soloader.e &&
                seenSoSource !is com.facebook.soloader.b
            ) {
                val soSource =
                    seenSoSource
                // A bitwise OR keeps any bits already set in b_3, so repeating the call leaves the
                // same value.
                soSource.b_3 = soSource.b_3 or 1
            }
        }
        LogInstrumentation.e("SoLoader", "Successfully recovered from /data/app disk failure.")
        return true
    }

    override fun getLibFile(): File =
        (value as g).a.b_3 as File

    override fun getBackupFile(): File = (value as g).b

    /**
     * Creates a bitmap 1 pixel wide and ceil(maxPixels / 2) pixels high in RGB_565, which uses two
     * bytes per pixel. Its pixel data is therefore at least maxPixels bytes: 5 gives a height of 3
     * and 6 bytes. A maxPixels of 0 or less gives a height of 0 or less, which Bitmap.createBitmap
     * rejects.
     */
    override operator fun get(maxPixels: Int): Any {
        val height = ceil(maxPixels.toDouble() / 2.0).toInt()
        val bitmap = Bitmap.createBitmap(
            1, height, Bitmap.Config.RGB_565
        )
        (value as MutableSet<Any?>).add(bitmap)
        return bitmap
    }

    override fun getSoDirectory(): File = (value as g).d

    override fun getLockFile(): File = (value as g).f

    override fun onDataUpdated(`object`: Any) {
        val decision = `object` as DataEvent
        (value as DataStore).javaClass
    }

    override fun getTempFile(): File = (value as g).c

    /**
     * Both paths pass through the fallback-icon check with the request's own flag and context. A
     * null, empty or whitespace-only URL never reaches the stored handler and instead starts from
     * a NO_IMAGE result with -1 and null fields.
     */
    override fun downloadBitmap(bitmapDownloadRequest: BitmapDownloadRequest): DownloadedBitmap {
        Logger2.log("handling bitmap download request in NotificationBitmapDownloadRequestHandler....")
        val bitmapUrl: String? = bitmapDownloadRequest.bitmapUrl
        val fallbackToAppIcon: Boolean = bitmapDownloadRequest.fallbackToAppIcon
        val context = bitmapDownloadRequest.context

        return if (bitmapUrl != null && !bitmapUrl.isBlank()) {
            BitmapUtils.getDownloadedBitmapPostFallbackIconCheck(
                fallbackToAppIcon,
                context,
                (value as ShapeTrim).downloadBitmap(bitmapDownloadRequest)
            )
        } else {
            BitmapUtils.getDownloadedBitmapPostFallbackIconCheck(
                fallbackToAppIcon,
                context,
                DownloadedBitmap(
                    null,
                    DownloadStatus.NO_IMAGE,
                    -1L,
                    null
                )
            )
        }
    }

    /**
     * On success, the task result is cast to String, logged through the config, and handed to the
     * push listener with the FCM type. A null or empty token is not handed on. On failure, the
     * exception is logged through config.f and no token is passed on.
     */
    override fun onComplete(p: Task<Any?>) {
        val listener: PushType = PushTypes.FCM
        val androidTokenManager: DebugStringBuilder = value as DebugStringBuilder
        var token: String? = null
        if (!p.isSuccessful) {
            val cleverTapInstanceConfig: CleverTapInstanceConfig =
                androidTokenManager.config as CleverTapInstanceConfig
            cleverTapInstanceConfig.f("FCMFCM token using googleservices.json failed", p.getException())
            val tokenGenerator = androidTokenManager.pushListener as PushTokenHandler
            if (!TextUtils.isEmpty(null) && !TextUtils.isEmpty(null)) {
                tokenGenerator.onNewToken(null, listener)
                return
            }
        } else {
            if (p.getResult() != null) {
                // A non-null result that is not a String throws ClassCastException here.
                token = p.getResult() as String
            }
            (androidTokenManager.config as CleverTapInstanceConfig).e(
                "PushProvider",
                "FCMFCM token using googleservices.json - $token"
            )
            val tokenGenerator = androidTokenManager.pushListener as PushTokenHandler
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(token)) {
                tokenGenerator.onNewToken(token, listener)
            }
        }
    }

    /**
     * The exception must be an ApiException, or the cast throws. RESOLUTION_REQUIRED and status
     * 8502 get special handling that may proceed, show a dialog or report a specific error. Any
     * other status, and any 8502 case that does not proceed, ends in SETTINGS_NOT_SATISFIED at the
     * bottom.
     */
    override fun onFailure(exception: Exception) {
        val reason: LocationError = LocationError.INTERNAL_ERROR
        val locationBridge = value as LocationClient
        val listener: LocationChangeListener = locationBridge.listener
        val activity: ReactApplicationContext = locationBridge.reactContext
        val apiException = exception as ApiException
        when (apiException.getStatusCode()) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                val locationRequest: LocationOptions = locationBridge.locationOptions
                val requestHighAccuracy: Boolean = locationRequest.showLocationDialog
                val allowFallbackToNetwork: Boolean =
                    locationRequest.forceRequestLocation
                val isLocationServicesFixable: Boolean =
                    Helpers.isLocationEnabled(activity)
                // Without the dialog option, the request proceeds only if forceRequestLocation is
                // set and location is enabled. Example: dialog off, force on, location off gives
                // POSITION_UNAVAILABLE. Dialog off, force off, location on gives
                // SETTINGS_NOT_SATISFIED.
                if (!requestHighAccuracy) {
                    if (!allowFallbackToNetwork || !isLocationServicesFixable) {
                        val error: LocationError = if (!isLocationServicesFixable) LocationError.POSITION_UNAVAILABLE else LocationError.SETTINGS_NOT_SATISFIED
                        listener.onLocationError(
                            locationBridge,
                            error,
                            null
                        )
                        return
                    }
                    locationBridge.proceedWithLocationRequest()
                    return
                }
                // The dialog path needs an attached Activity. A ClassCastException from the
                // resolvable cast and a failure to send the intent are both reported as
                // INTERNAL_ERROR.
                try {
                    val resolvable = apiException as ResolvableApiException
                    val currentActivity = activity.getCurrentActivity()
                    if (currentActivity == null) {
                        listener.onLocationError(
                            locationBridge,
                            reason,
                            "Tried to open location dialog while not attached to an Activity."
                        )
                        return
                    }
                    // A request code in 0 to 9999 is stored on the bridge first, and the same
                    // value is passed to startResolutionForResult.
                    locationBridge.requestCode = Random().nextInt(10000)
                    resolvable.startResolutionForResult(currentActivity, locationBridge.requestCode)
                    return
                } catch (e: IntentSender.SendIntentException) {
                    listener.onLocationError(
                        locationBridge, reason, null
                    )
                    return
                } catch (e: ClassCastException) {
                    listener.onLocationError(
                        locationBridge, reason, null
                    )
                    return
                }
            }

            // Airplane mode is read from global settings, and a missing setting defaults to 0,
            // which means off. The same variable is then reused to hold whether the GPS provider
            // is enabled. The request proceeds only when airplane mode is on and GPS is enabled;
            // an exception from the check counts as disabled.
            8502 -> {
                var airplaneMode: Boolean =
                    Settings.Global.getInt(
                        activity.getContentResolver(),
                        "airplane_mode_on",
                        0
                    ) != 0
                if (airplaneMode) {
                    try {
                        airplaneMode = (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                            LocationManager.GPS_PROVIDER
                        )
                    } catch (e: Exception) {
                        airplaneMode = false
                    }
                    if (airplaneMode) {
                        locationBridge.proceedWithLocationRequest()
                        return
                    }
                }
            }
        }
        // The common exit for statuses that were not handled above or did not lead to a request.
        listener.onLocationError(
            locationBridge,
            LocationError.SETTINGS_NOT_SATISFIED,
            null
        )
    }

    /**
     * The task result is ignored; only the completion callback held as the value is notified.
     */
    override fun onSuccess(any: Any?) {
        (value as CompletionCallback).onCompleted()
    }

    override fun onDataRemoved(`object`: Any) {
        val decision = `object` as DataEvent
        (value as DataStore).javaClass
    }

    /**
     * Removes the bitmap from the tracked set before recycling it. After recycle the bitmap's
     * pixels can no longer be used, so callers must not touch it again.
     */
    override fun release(`object`: Any) {
        val bitmap = `object` as Bitmap
        (value as MutableSet<Any?>).remove(bitmap)
        bitmap.recycle()
    }

    /**
     * Checks in this order: a decision already on the context (d_2), then a parent decision (m),
     * then the configured traces rate. If tracing is enabled, a null rate defaults to 1.0. The
     * rate is divided by 2 raised to the backpressure monitor's a() value. Sampling holds when the
     * value from b() is not greater than the rate. Example: a rate of 0.5 with a() of 2 gives
     * 0.125.
     */
    fun resolveSampling(hint: SamplingContext): w {
        val options = value as y1_2
        val hints = hint.transactionContext as U1_2

        // First we check for a sampling decision set just now
        val samplingDecision: w? = hints.d_2
        if (samplingDecision != null) {
            return samplingDecision
        }

        options.getProfilesSampler()
        val profilesSampleRate: Double? = options.getProfilesSampleRate()
        // True only when a profiles rate is set and the value from b() does not exceed it. A null
        // rate gives false without a draw.
        val profilesSampled: Boolean =
            profilesSampleRate != null && !(profilesSampleRate < (io.sentry.util.g.a.get() as f).b())

        options.getTracesSampler()

        // Then we check for a parent sampling decision
        val parentSampled: w? = hints.m
        if (parentSampled != null) {
            return parentSampled
        }

        var rate: Double? = options.getTracesSampleRate()
        val enableTracingRate: Double? = if (options.getEnableTracing() == true) 1.0 else null
        if (rate == null) {
            rate = enableTracingRate
        }
        // Backpressure mechanism
        val backpressureDivisor =
            2.0.pow(options.getBackpressureMonitor().a().toDouble())
        // With no traces rate and tracing not enabled, the result carries false and null for both
        // traces and profiles, discarding any profile outcome computed above.
        val finalTracesSampleRate: Double? = if (rate == null) null else rate / backpressureDivisor

        if (finalTracesSampleRate != null) {
            val shouldSample = !(finalTracesSampleRate < (io.sentry.util.g.a.get() as f).b())
            return w(shouldSample, finalTracesSampleRate, profilesSampled, profilesSampleRate)
        }
        return w(
            false, null, false, null
        )
    }

    /**
     * Does nothing when the other wrapper has no list. Otherwise it pre-sizes an empty list here
     * if needed and inserts each entry through addSorted, so the result stays ordered. Incoming
     * entries land after existing entries of equal priority.
     */
    fun mergeFrom(ex: ObjectWrapper) {
        val src: ArrayList<PriorityEntry>? = ex.value as ArrayList<PriorityEntry>?
        if (src != null) {
            if (value == null) {
                value = ArrayList<PriorityEntry>(src.size)
            }
            for (a in src) {
                addSorted(a)
            }
        }
    }

    /**
     * Dispatches on the runtime type in a fixed order. Because i0_2 is tested before Collection,
     * arrays and Map, a type that writes itself takes precedence over the container branches.
     * Strings, chars, locales, URIs, addresses, UUIDs, currencies and enums are written as their
     * toString text. Any other type goes through the ReflectionSerializer, and its result is
     * written recursively.
     */
    @Throws(IOException::class)
    fun writeValue(writer: g1_2, logger: ILogger, value: Any?) {
        if (value == null) {
            writer.I()
        } else if (value is Char) {
            writer.n(value.toString())
        } else if (value is String) {
            writer.n(value)
        } else if (value is Boolean) {
            writer.f(value)
        } else if (value is Number) {
            writer.t(value)
        } else if (value is Date) {
            // A failed conversion is logged and written as null, so the surrounding JSON stays
            // well-formed.
            try {
                writer.n(DateUtils.getTimestamp(value))
            } catch (e: Exception) {
                logger.g(
                    i1_2.ERROR,
                    "Error when serializing Date",
                    e
                )
                writer.I()
            }
        } else if (value is TimeZone) {
            try {
                writer.n(value.id)
            } catch (e: Exception) {
                logger.g(
                    i1_2.ERROR,
                    "Error when serializing TimeZone",
                    e
                )
                writer.I()
            }
        } else if (value is i0_2) {
            value.serialize(writer, logger)
        } else if (value is Collection<*>) {
            writeCollection(writer, logger, value)
        } else if (value.javaClass.isArray) {
            // Arrays are wrapped as a list and written like any other collection;
            // AtomicIntegerArray and Calendar are first converted through a_2 helpers.
            writeCollection(writer, logger, Arrays.asList(*(value as Array<Any?>)))
        } else if (value is Map<*, *>) {
            writeMap(writer, logger, value)
        } else if (value is Locale) {
            writer.n(value.toString())
        } else if (value is AtomicIntegerArray) {
            writeCollection(writer, logger, io.sentry.util.a_2.a(value))
        } else if (value is AtomicBoolean) {
            writer.f(value.get())
        } else if (value is URI) {
            writer.n(value.toString())
        } else if (value is InetAddress) {
            writer.n(value.toString())
        } else if (value is UUID) {
            writer.n(value.toString())
        } else if (value is Currency) {
            writer.n(value.toString())
        } else if (value is Calendar) {
            writeMap(writer, logger, io.sentry.util.a_2.c(value))
        } else if (value.javaClass.isEnum) {
            writer.n(value.toString())
        } else {
            try {
                // this.value is needed because the parameter named value shadows the field. The
                // field must hold the ReflectionSerializer, which only the kind 21 constructor
                // provides.
                writeValue(writer, logger, (this.value as ReflectionSerializer).serialize(logger, value))
            } catch (e: Exception) {
                logger.g(i1_2.ERROR, "Failed serializing unknown object.", e)
                // A serializer failure writes the text "[OBJECT]" in place of the object, so
                // output continues.
                writer.n("[OBJECT]")
            }
        }
    }

    @Throws(IOException::class)
    fun writeCollection(writer: g1_2, logger: ILogger, collection: Collection<*>) {
        // Works on the JsonWriter's internal scope stack directly. The array b holds the scope
        // codes, c is its depth, and field a is the output.
        val jsonWriter: JsonWriter = writer.b_3 as JsonWriter
        jsonWriter.l()
        jsonWriter.b()
        // Grow the scope stack before opening the array
        if (jsonWriter.c == jsonWriter.b.size) {
            val newStackSize = jsonWriter.c * 2
            val copyOf: IntArray = Arrays.copyOf(jsonWriter.b, newStackSize)
            jsonWriter.b = copyOf
        }
        jsonWriter.b[jsonWriter.c++] = 1
        // Writes the opening bracket as a raw character code. It pairs with the ']' passed to f
        // below, which closes the same scope after every element has been written recursively.
        jsonWriter.a.write(91)
        for (item in collection) {
            writeValue(writer, logger, item)
        }
        jsonWriter.f(1, 2, ']')
    }

    override fun toString(): String {
        when (kind) {
            6 -> {
                return JSONArrayInstrumentation.toString(value as JSONArray)
            }
            20 -> {
                // Prints one entry per line, each followed by a newline. Two entries A and B give
                // "A\nB\n", and a list that was never created gives an empty string.
                val entries = value as ArrayList<PriorityEntry>?
                if (entries == null) {
                    return ""
                }
                val builder = StringBuilder()
                for (entry in entries) {
                    builder.append(entry.toString())
                    builder.append('\n')
                }
                return builder.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Only String keys are written. An entry with any other key is skipped together with its
     * value, so no error is raised.
     */
    @Throws(IOException::class)
    fun writeMap(writer: g1_2, logger: ILogger, map: Map<*, *>) {
        writer.k()
        for (key in map.keys) {
            if (key is String) {
                writer.l(key)
                writeValue(writer, logger, map[key])
            }
        }
        writer.p()
    }

    /**
     * Builds the log event from two parts. The client type is THICK when the module is available
     * and THIN otherwise. The options come from the value, which must be a zzrb, wrapped through
     * zzrs before being passed to zzws.zzf.
     */
    override fun zza(): zzwe {
        val logEventBuilder = zzrd()
        val clientType: zzra = if (ModuleSupport.isThickModuleAvailable()) zzra.TYPE_THICK else zzra.TYPE_THIN
        val barcodeOptions = value as zzrb
        logEventBuilder.zze(clientType)
        val optionsBuilder = zzrs()
        optionsBuilder.zzb(barcodeOptions)
        logEventBuilder.zzh(optionsBuilder.zzc())
        return zzws.zzf(logEventBuilder)
    }

    companion object {
        /**
         * Volatile, so a wrapper stored here by one thread is visible to reads on other threads.
         */
        @Volatile
        @JvmField
        var instance: ObjectWrapper? = null

        @JvmStatic
        fun buildException(throwable: Throwable, mechanism: io.sentry.protocol.j?, threadId: Long?,
                           frames: List<*>?, handled: Boolean): s_2 {
            // Classes in the unnamed package have no Package, so their full name is kept and the
            // package field stays null.
            val throwablePackage: Package? = throwable.javaClass.getPackage()
            var exceptionName: String = throwable.javaClass.getName()
            val exception = s_2()
            val rawMessage: String? = throwable.message
            if (throwablePackage != null) {
                // Removes the package prefix. For example, java.lang.IllegalStateException becomes
                // IllegalStateException, with "java.lang" stored separately.
                exceptionName = exceptionName.replace(throwablePackage.getName() + ".", "")
            }
            val exceptionPackage: String? = if (throwablePackage != null) throwablePackage.getName() else null
            // Frames are attached only when the list is non-empty. Field c is set on them only for
            // handled throwables.
            if (frames != null && !frames.isEmpty()) {
                val sentryFrames = y_2(frames)
                if (handled) {
                    sentryFrames.c = true
                }
                exception.e = sentryFrames
            }

            exception.d = threadId
            exception.a = exceptionName
            exception.f = mechanism
            exception.c = exceptionPackage
            exception.b = rawMessage

            return exception
        }

        // Looks up endCall by the classes of the arguments, with Int as primitive int, and calls it with them
        @JvmStatic
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun invokeEndCall(argsToInvoke: Array<Any>, telephonyObject: Any): Any? {
            // A boxed Int argument maps to primitive int, so arrayOf(0) looks up endCall(int).
            // Every other argument uses its exact runtime class.
            val argsList = ArrayList<Class<*>>(argsToInvoke.size)
            for (arg in argsToInvoke) {
                argsList.add(if (arg is Int) Int::class.javaPrimitiveType!! else arg.javaClass)
            }
            val argTypesArray = argsList.toTypedArray()
            val method: Method = telephonyObject.javaClass.getDeclaredMethod("endCall", *argTypesArray)
            method.isAccessible = true
            return method.invoke(telephonyObject, *argsToInvoke)
        }
    }
}
