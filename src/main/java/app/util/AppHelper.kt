/*
 * Implements several interfaces, mostly with methods that do nothing or return fixed values, and
 * gathers unrelated static helpers. The instance side handles a native library load failure by
 * waiting on each unpacking source's lock file, caps stack traces at 1024 frames, and lazily fills
 * a static matcher field. The companion keeps a lazily built singleton and builds a Bundle of
 * event parameters from literal values or view text. It also sends up to five sorted crash reports
 * and copies a push message's data into a Bundle.
 */
package app.util

import android.os.Bundle
import android.view.View
import com.facebook.soloader.A_2
import com.facebook.soloader.B_2
import com.google.firebase.messaging.RemoteMessage
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.util.Collections
import org.json.JSONArray
import r8.m_2
import w2.G_2
import w2.U_2
import w2.t_2

class AppHelper : F1.c_2, I6.c_2, b3.b, r8.g, s4.d, z4.a_2 {

    constructor()

    constructor(capacity: Int) {
        LinkedHashSet<Any?>(capacity)
    }

    override fun a() {}

    override fun b(): String? = null

    override fun c(): ByteArray? = null

    override fun d(): String = "onDidDisappear"

    /**
     * Only sources that are F_2 are touched. Any exception while taking the lock is logged and the
     * loop moves on. The result is true for every input, including an empty array.
     */
    override fun e(error: UnsatisfiedLinkError, sources: Array<A_2>): Boolean {
        for (source in sources) {
            if (source is com.facebook.soloader.F_2) {
                val unpackingSource: com.facebook.soloader.e = source
                LogInstrumentation.e("SoLoader", "Waiting on SoSource " + source.b())
                // Taking the source's lock file waits until it is released
                val dir = unpackingSource.a
                val file = File(dir, "dso_lock")
                try {
                    B_2.d(dir, file).close()
                } catch (e4: Exception) {
                    LogInstrumentation.e(
                        "fb-UnpackingSoSource",
                        "Encountered exception during wait for unpacking trying to acquire file lock for "
                                + unpackingSource.javaClass
                            .name
                                + " ("
                                + dir
                                + "): ",
                        e4
                    )
                }
            }
        }
        return true
    }

    override fun f() {}

    // Traces longer than 1024 frames keep only their first and last 512 frames
    override fun g(elements: Array<StackTraceElement?>): Array<StackTraceElement?> {
        // Arrays of up to 1024 frames come back as the same array, not a copy.
        if (elements.size <= 1024) {
            return elements
        }
        val trimmed = arrayOfNulls<StackTraceElement>(1024)
        // For 1500 frames, indices 0..511 fill slots 0..511 and indices 988..1499 fill slots
        // 512..1023, so the middle 476 frames are dropped.
        System.arraycopy(elements, 0, trimmed, 0, 512)
        System.arraycopy(elements, elements.size - 512, trimmed, 512, 512)
        return trimmed
    }

    override fun getEventName(): String = "topDidDisappear"

    override fun h(value: Long, text: String?) {}

    @Synchronized
    fun currentSession(): t_2 {
        // Falls back to t_2.d.h() when G_2.b returns null. Otherwise it returns that result's h
        // field.
        val f_2 = G_2.b(d1.v_2.b())
        return when (f_2) {
            null -> t_2.d.h()

            else -> f_2.h
        }
    }

    @get:Synchronized
    val codelessMatcher: h1.g
        get() {
            // Reads the static h1.g.g, stores a new h1.g there when it is null, then reads the
            // field again to return it. Each access is skipped when B2.a_2.b returns true, and any
            // Throwable goes to B2.a_2.a instead of propagating. The getter is synchronized on
            // this AppHelper, so calls through one instance cannot race on the null check.
            var existing: h1.g? = null
            if (!B2.a_2.b(h1.g::class.java)) {
                try {
                    existing = h1.g.g
                } catch (e: Throwable) {
                    B2.a_2.a(h1.g::class.java, e)
                }
            }
            // No instance yet: create one
            if (existing == null) {
                val created = h1.g()
                if (!B2.a_2.b(h1.g::class.java)) {
                    try {
                        h1.g.g = created
                    } catch (e: Throwable) {
                        B2.a_2.a(h1.g::class.java, e)
                    }
                }
            }
            var matcher: h1.g? = null
            if (!B2.a_2.b(h1.g::class.java)) {
                try {
                    matcher = h1.g.g
                } catch (e: Throwable) {
                    B2.a_2.a(h1.g::class.java, e)
                }
            }
            return matcher as h1.g
        }

    companion object {
        @JvmField
        var singleton: AppHelper? = null

        @JvmStatic
        fun parseResourceId(request: com.facebook.imagepipeline.request.d): Int {
            // Parses the URI path after its first character as a decimal number, so "/42" gives
            // 42. A null path fails checkNotNull with IllegalStateException, and a non-numeric
            // rest throws NumberFormatException.
            val path = checkNotNull(request.sourceUri.path)
            return path.substring(1).toInt()
        }

        @JvmStatic
        val instance: AppHelper
            get() = synchronized(AppHelper::class.java) {
                if (singleton == null) {
                    singleton = AppHelper()
                }
                singleton!!
            }

        @JvmStatic
        fun extractParams(
            mapping: i1.c_2,
            rootView: View,
            hostView: View
        ): Bundle {
            // For each mapped parameter, a non-empty literal value is used as is. Otherwise, if
            // its path is non-empty, views are found from hostView when the path type is
            // "relative" and from rootView for any other type. The first view whose text maps
            // through i1.g.i to a non-empty string supplies the value. Parameters with neither are
            // left out.
            val params = Bundle()

            // get all params set up
            val paramArray = Collections.unmodifiableList(mapping.c)
            if (paramArray != null) {
                for (elem in paramArray as List<i1.d>) {
                    val paramName = elem.a
                    val pathType = elem.d
                    val paramValue = elem.b
                    val path = elem.c
                    if (paramValue != null && paramValue.isNotEmpty()) {
                        params.putString(elem.a, elem.b)
                    } else if (path.isNotEmpty()) {
                        val views =
                            if (pathType == "relative") {
                                h1.i_2.b(
                                    hostView,
                                    path,
                                    0,
                                    -1,
                                    hostView.javaClass.simpleName
                                )
                            } else {
                                h1.i_2.b(
                                    rootView,
                                    path,
                                    0,
                                    -1,
                                    rootView.javaClass.simpleName
                                )
                            }
                        for (view in views as List<h1.e>) {
                            val vText = view.a() ?: continue
                            val newPathType = i1.g.i(vText)
                            if (newPathType.isNotEmpty()) {
                                params.putString(paramName, newPathType)
                                break
                            }
                        }
                    }
                }
            }
            return params
        }

        /**
         * Sorts the valid crash reports and passes the first five on under "crash_reports".
         */
        @JvmStatic
        fun uploadCrashReports() {
            // Does nothing when U_2.y() is true. A null directory or failed listing yields no
            // files. Each file is parsed by m_2.n, and only reports whose a() is true are kept and
            // then sorted with A2.a_2(0).
            if (U_2.y()) return
            val dir = y2.e.b()
            val files =
                if (dir == null) {
                    emptyArray<File>()
                } else {
                    val listedFiles = dir.listFiles(C2.c_2(7)) ?: emptyArray()
                    listedFiles
                }
            val validReports = ArrayList<y2.d>(files.size)

            for (i in files.indices) {
                val file = files[i]
                validReports.add(m_2.n(file))
            }
            val reports: MutableList<y2.d> = ArrayList<y2.d>()
            for (report in validReports) {
                if (report.a()) reports.add(report)
            }
            reports.sortWith(A2.a_2(0))

            val reportsArray = JSONArray()
            // With 8 valid reports, count is 5 and reports 0 to 4 are sent. With none, y2.e.f is
            // still called with an empty array.
            val count = minOf(reports.size, 5)
            for (i in 0..<count) reportsArray.put(reports[i])
            y2.e.f(
                "crash_reports",
                reportsArray,
                A2.b(reports, 0)
            )
        }


        /**
         * Parse remote FCM message to notification Bundle
         *
         * @param remoteMessage FCM remote message reference
         * @return Bundle or null
         */
        @JvmStatic
        fun messageToBundle(remoteMessage: RemoteMessage?): Bundle? {
            // Each data entry is copied as a string pair. A null message fails at !!, and like any
            // other Throwable here it is logged and turns into a null result.
            try {
                val bundle = Bundle()

                val remoteData = remoteMessage!!.data
                for ((key, value) in remoteData) {
                    bundle.putString(key, value)
                }
                J6.a_2.c(
                    "PushProvider",
                    "FCMFound Valid Notification Message "
                )
                return bundle
            } catch (th: Throwable) {
                th.printStackTrace()
                J6.a_2.d(
                    "PushProvider",
                    "FCMInvalid Notification Message ", th
                )
                return null
            }
        }
    }
}
