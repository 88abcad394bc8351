/*
 * Handles the server's reply to a report upload by deleting every report in validReports from
 * ReportStore by name. The deletion happens only when the response carries no error and its JSON
 * has success set to true. Index 0 does this directly, while every other index runs the same steps
 * only when SafeCall does not report ReportHandler as disabled, and routes unexpected throwables
 * to SafeCall.handleThrowable.
 */
package app.report

import handlers.ReportHandler
import network.ResponseCallback
import network.ServerResponse
import org.json.JSONException
import reports.ReportData
import reports.ReportStore
import shield.SafeCall

class ReportResponseCallback(@JvmField val validReports: MutableList<ReportData>, @JvmField val index: Int) : ResponseCallback {
    override fun onCompleted(response: ServerResponse) {
        when (index) {
            0 -> {
                try {
                    if (response.error == null) {
                        val responseJson = response.jsonObject
                        // getBoolean throws JSONException when success is absent or not a boolean;
                        // that exception is swallowed, so no report is removed.
                        if ((responseJson != null) && responseJson.getBoolean("success")) {
                            for (validData in validReports) {
                                ReportStore.remove(validData.name)
                            }
                        }
                    }
                } catch (ignored: JSONException) {
                }
                return
            }
            else -> {
                if (!SafeCall.isDisabled(ReportHandler::class.java)) {
                    try {
                        if (response.error == null) {
                            val responseJson = response.jsonObject
                            if ((responseJson != null) && responseJson.getBoolean("success")) {
                                for (validData in validReports) {
                                    ReportStore.remove(validData.name)
                                }
                            }
                        }
                    } catch (ignored: JSONException) {
                    } catch (th: Throwable) {
                        SafeCall.handleThrowable(
                            ReportHandler::class.java,
                            th
                        )
                    }
                }
                return
            }
        }
    }
}
