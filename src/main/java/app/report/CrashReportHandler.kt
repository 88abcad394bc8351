/*
 * Acts as an uncaught-exception handler that searches the thrown exception and its cause chain for
 * any stack frame that ReportStore.isTrackedFrame accepts. On the first match it records the
 * top-level throwable and saves a crash report for it, not for the cause that matched. It then
 * hands the exception on to the previous handler if one was supplied.
 */
package app.report

import app.util.AppHelper
import crash.CrashReports
import reports.CrashRecorder
import reports.ReportStore
import reports.ReportType

class CrashReportHandler(@JvmField val previousHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        run {
            var nextException: Throwable? = throwable
            var prevException: Throwable? = null
            // Stops when the chain ends or when a throwable is its own cause, which would
            // otherwise loop forever.
            while (null != nextException && nextException !== prevException) {
                for (element in nextException.stackTrace) {
                    if (ReportStore.isTrackedFrame(element)) {
                        CrashRecorder.record(throwable)

                        // Save a crash report for the matched exception
                        CrashReports.create(throwable, ReportType.CrashReport)
                            .save()
                        return@run
                    }
                }
                prevException = nextException
                nextException = nextException.cause
            }
        }
        previousHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        @JvmField
        var instance: CrashReportHandler? = null

        @JvmField
        val reporter = AppHelper()
    }
}
