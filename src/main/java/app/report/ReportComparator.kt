/*
 * Supplies one Comparator whose ordering rule is picked by the index given at construction, so
 * each instance compares only one element type. Each branch casts both arguments to that type, so
 * handing an instance the wrong kind of element throws ClassCastException. Some rules order report
 * or error records by timestamp, one orders progress items by state and progress, several order
 * files by modification time or name, and the rest pass the arguments to comparison helpers on
 * library types.
 */
package app.report

import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.extractor.metadata.mp4.SlowMotionData
import com.facebook.react.uimanager.ViewAtIndex
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcherImpl
import com.newrelic.agent.android.AndroidAgentImpl
import com.newrelic.agent.android.api.common.TransactionData
import entries.NamedEntry
import errors.ErrorData
import handlers.ReportHandler
import `in`.juspay.hypersdk.analytics.LogPusherExp
import io.sentry.P_2
import items.ProgressItem
import java.io.File
import java.util.Comparator
import kotlin.math.sign
import naming.FileNames
import reports.ReportData
import shield.SafeCall

class ReportComparator(@JvmField val index: Int) : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        when (index) {
            0 -> {
                val data1 = first as ReportData
                val data2 = second as ReportData
                // Newest first: timestamps 200 and 100 put 200 before 100. A null timestamp on the
                // first element only sorts it first. A null on only the second element sorts the second
                // first.
                val value1 = data1.timestamp
                if (value1 != null) {
                    val value2 = data2.timestamp
                    if (value2 != null) {
                        if (value2 >= value1) {
                            return if (value2 == value1) 0 else 1
                        }
                        return -1
                    }
                    return 1
                }
                // Two null timestamps compare equal.
                return if (data2.timestamp == null) 0 else -1
            }
            1 -> {
                val item1 = first as ProgressItem
                val item2 = second as ProgressItem
                // Cancelled items sort before uncancelled ones and running items before idle ones,
                // except that two cancelled or two running items are ordered by progress; two
                // idle, uncancelled items tie. For example, a cancelled idle item against a
                // running uncancelled one returns -1.
                val cancelled1 = item1.isCancelled
                if (!cancelled1 || !item2.isCancelled) {
                    val running1 = item1.isRunning
                    if (!running1 || !item2.isRunning) {
                        if (!cancelled1) {
                            if (!item2.isCancelled) {
                                if (running1) {
                                    return -1
                                }
                                if (!item2.isRunning) {
                                    return 0
                                }
                            }
                            return 1
                        }
                        return -1
                    }
                }
                // Higher progress comes first: progress 30 against 70 gives sign(40) = 1, so the
                // 70 item sorts ahead.
                return (item2.progress - item1.progress).sign
            }
            2 -> {
                val error1 = first as ErrorData
                val error2 = second as ErrorData
                // Same ordering as rule 0: newest first, and a null on only the first element sorts it
                // first.
                val time1 = error1.timestamp
                // Starts at -1 and becomes 1 when the first timestamp exists but the second is
                // missing or later; 300 against 500 therefore returns 1.
                var result = -1
                if (time1 != null) {
                    val time2 = error2.timestamp
                    if (time2 != null) {
                        if (time2 < time1) {
                            return result
                        }
                        if (time2 == time1) {
                            return 0
                        }
                    }
                    result = 1
                }
                return if (time1 == null && error2.timestamp == null) 0 else result
            }
            // Indices 3 to 8 cast both arguments to the named type, pass them to a two-argument
            // helper and return its result unchanged.
            3 -> return LeastRecentlyUsedCacheEvictor.a(first as CacheSpan, second as CacheSpan)
            4 -> return SlowMotionData.Segment.a(first as SlowMotionData.Segment, second as SlowMotionData.Segment)
            5 -> return ViewAtIndex.a(first as ViewAtIndex, second as ViewAtIndex)
            6 -> return EventDispatcherImpl.b(first as Event<*>, second as Event<*>)
            7 -> return AndroidAgentImpl.a(first as TransactionData, second as TransactionData)
            8 -> return LogPusherExp.g(first as File, second as File)
            9 -> {
                val item1 = first as P_2
                val item2 = second as P_2
                val result = item1.p().a(item2.p())
                // The second key is consulted only when the first comparison returns 0.
                return if (result == 0) item1.m().b.a.compareTo(item2.m().b.a) else result
            }
            10 -> {
                val file1 = first as File
                val file2 = second as File
                // Oldest modification time first, so a file at 1000 sorts before one at 2000.
                return file1.lastModified().compareTo(file2.lastModified())
            }
            11 -> {
                val file1 = first as File
                // The arguments are swapped, so the most recently modified file comes first.
                return (second as File).lastModified().compareTo(file1.lastModified())
            }
            12 -> {
                val entry1 = first as NamedEntry
                val entry2 = second as NamedEntry
                return entry1.key.compareTo(entry2.key)
            }
            13 -> {
                val file1 = first as File
                // Names are in descending order, so b.log sorts before a.log.
                return (second as File).name.compareTo(file1.name)
            }
            14 -> {
                val file1 = first as File
                val file2 = second as File
                val name = file1.name
                val prefixLength = FileNames.prefixLength
                // Only the first prefixLength characters count, so files sharing that prefix tie;
                // a name shorter than prefixLength makes substring throw
                // StringIndexOutOfBoundsException.
                return name.substring(0, prefixLength).compareTo(file2.name.substring(0, prefixLength))
            }
            else -> {
                val data1 = first as ReportData
                val data2 = second as ReportData
                var result = 0
                // When SafeCall reports ReportHandler as disabled every pair compares equal, and a
                // throwable during comparison is handed to SafeCall and also yields 0, because
                // result is only changed after the timestamps are read.
                if (!SafeCall.isDisabled(ReportHandler::class.java)) {
                    try {
                        val time1 = data1.timestamp
                        if (time1 != null) {
                            val time2 = data2.timestamp
                            if (time2 == null) {
                                return 1
                            }
                            if (time2 >= time1) {
                                return if (time2 == time1) result else 1
                            }
                        }
                        // Reached when the first timestamp is null or is later than the second, so
                        // a null first timestamp returns -1 even when the second is also null.
                        result = -1
                    } catch (th: Throwable) {
                        SafeCall.handleThrowable(
                            ReportHandler::class.java,
                            th
                        )
                    }
                }
                return result
            }
        }
    }
}
