/*
 * Uploads the app's custom log files as one zip archive through WorkManager. enqueue schedules a
 * run that needs a network connection. doWork zips the files under filesDir/customLogs into
 * cacheDir, asks the backend for a pre-signed URL using the base URL and headers stored in
 * SharedPreferences, then PUTs the zip to that URL. The temporary zip is deleted once a URL
 * request or upload has been tried. Missing logs, or an exception that escapes to doWork such as a
 * zipping error, fail the work, while a missing URL or rejected upload asks WorkManager to retry.
 */
package com.talnovex.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Instrumented
class UploadLogsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val TAG = "UploadLogsWorker"
    /**
     * Both calls share this client; a connect, write or read phase longer than 30 seconds throws,
     * which the callers turn into null or false.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<UploadLogsWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork("LogUpload", ExistingWorkPolicy.REPLACE, workRequest)
        }
    }

    /**
     * Step 1: Get signed upload URL from backend
     */
    private fun getSignedUrl(): String? {
        val (headers, baseUrl) = getStoredPrefs()

        if (baseUrl.isEmpty()) {
            LogInstrumentation.e(TAG, "Base URL not found in preferences")
            return null
        }

        val urlEndpoint = "$baseUrl/v1.0/user/getFileUploadPreSignedURL"

        val jsonBody = """{"fileName":"logs.zip","contentType":"application/zip"}"""

        val requestBuilder = Request.Builder()
            .url(urlEndpoint)
            .post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))

        for ((key, value) in headers) {
            requestBuilder.addHeader(key, value)
        }

        val request = OkHttp3Instrumentation.build(requestBuilder)

        return try {
            // The return null inside use leaves getSignedUrl directly, while use still closes the
            // response. A reply is read as {"response":{"signedUrl":...}}; a missing signedUrl
            // gives an empty string from optString, which doWork treats like null.
            OkHttp3Instrumentation.newCall(client, request).execute().use { response ->
                if (!response.isSuccessful) {
                    LogInstrumentation.e(TAG, "Failed to get signed URL, status: ${response.code}")
                    return null
                }

                val jsonString = response.body?.string() ?: return null
                LogInstrumentation.d(TAG, "Signed URL response: $jsonString")
                val json = JSONObject(jsonString)
                json.optJSONObject("response")?.optString("signedUrl")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error getting signed URL", e)
            null
        }
    }

    /**
     * Helper: Load headers + base_url from SharedPreferences
     */
    private fun getStoredPrefs(): Pair<Map<String, String>, String> {
        // Headers are kept as one JSON object string whose keys become header names. When nothing
        // is stored, the defaults give no headers and an empty base URL, which makes getSignedUrl
        // stop early.
        val prefs = applicationContext.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE)

        val jsonString = prefs.getString("api_headers", "{}") ?: "{}"
        val baseUrl = prefs.getString("api_base_url", "") ?: ""

        val headers = try {
            val json = JSONObject(jsonString)
            json.keys().asSequence().associateWith { key -> json.getString(key) }
        } catch (e: Exception) {
            // A malformed headers string does not stop the upload; the request just carries no
            // stored headers.
            LogInstrumentation.e(TAG, "Error parsing stored headers", e)
            emptyMap()
        }

        return headers to baseUrl
    }

    /**
     * Step 2: Upload zipped log to signed URL (PUT request)
     */
    private fun uploadToSignedUrl(url: String, file: File): Boolean {
        // The file is streamed as the PUT body and, unlike getSignedUrl, no stored headers are
        // added; any non-2xx status or thrown error yields false, which doWork maps to a retry.
        val requestBuilder = Request.Builder()
            .url(url)
            .put(file.asRequestBody("application/zip".toMediaTypeOrNull()))

        val request = OkHttp3Instrumentation.build(requestBuilder)

        return try {
            OkHttp3Instrumentation.newCall(client, request).execute().use { response ->
                if (!response.isSuccessful) {
                    LogInstrumentation.e(TAG, "Failed to upload logs, status: ${response.code}")
                    return false
                }
                LogInstrumentation.d(TAG, "Successfully uploaded logs")
                true
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error uploading to signed URL", e)
            false
        }
    }

    /**
     * Zips all files from customLogs folder into a single .zip file
     */
    @Throws(IOException::class)
    private fun zipLogs(logDir: File, zipFile: File) {
        ZipOutputStream(zipFile.outputStream()).use { output ->
            logDir.walk()
                .filter { it.isFile }
                .forEach { file ->
                    LogInstrumentation.d(TAG, "Zipping file: ${file.name}")
                    // Entries use only the bare file name, so files from subfolders land flat in
                    // the archive; two files with the same name make putNextEntry throw a
                    // ZipException, which doWork's catch turns into Result.failure().
                    val entry = ZipEntry(file.name)
                    output.putNextEntry(entry)
                    file.inputStream().use { it.copyTo(output) }
                    output.closeEntry()
                }
        }
    }

    override suspend fun doWork(): Result {
        return try {
            // Step 0: Zip logs
            val logDir = File(applicationContext.filesDir, "customLogs")
            if (!logDir.exists() || !logDir.isDirectory) {
                LogInstrumentation.e(TAG, "Logs directory does not exist")
                return Result.failure()
            }

            // The millisecond timestamp gives each run its own zip name; an IOException while
            // zipping reaches the outer catch and fails the work without a retry.
            val zipFile = File(applicationContext.cacheDir, "logs_${System.currentTimeMillis()}.zip")
            zipLogs(logDir, zipFile)

            // Step 1: Get signed URL
            val signedUrl = getSignedUrl()
            LogInstrumentation.d(TAG, "Signed URL: $signedUrl")
            if (signedUrl.isNullOrEmpty()) {
                LogInstrumentation.e(TAG, "Failed to get signed URL")
                zipFile.delete()
                return Result.retry()
            }

            // Step 2: Upload zip
            val success = uploadToSignedUrl(signedUrl, zipFile)
            LogInstrumentation.d(TAG, "Upload success: $success")
            // The zip is removed before the result is chosen, so a retried run zips the current
            // log files again rather than reusing this archive.
            zipFile.delete() // cleanup temp file

            if (success) {
                LogInstrumentation.d(TAG, "Successfully uploaded logs")
                Result.success()
            } else {
                LogInstrumentation.e(TAG, "Failed to upload logs")
                Result.retry()
            }

        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error in worker", e)
            Result.failure()
        }
    }
}
