/*
 * Reads memory, battery, temperature, storage, low-RAM and power-save state from Android system
 * services and hands it to React Native JavaScript through three promise-based bridge methods.
 * Each bridge method first calls collectPerformanceMetrics, which gathers the raw values into one
 * map. evaluateIssues and formatMetricsForAnalytics then read that map back by its string keys, so
 * the key names must match across all three methods. Every getter catches Throwable and returns -1
 * or "UNKNOWN" instead of throwing, so a promise is rejected only when building, reading or
 * formatting the maps fails.
 */
package com.talnovex.android

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

import java.util.Locale

class PerformanceMonitorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        // Memory units
        private const val BYTES_PER_KB = 1024
        /**
         * Equals 1,048,576. Dividing a Long byte count by it truncates toward zero, so 1,500,000
         * bytes gives 1 MB.
         */
        private const val BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB

        // Thresholds and percentages
        private const val RAM_USAGE_PERCENTAGE_THRESHOLD = 20.0
        private const val BATTERY_PERCENTAGE_THRESHOLD = 20
        private const val DEVICE_TEMPERATURE_THRESHOLD =
                45.0f // Celsius
        /**
         * Compared against whole megabytes after the byte count has been divided by BYTES_PER_MB.
         */
        private const val STORAGE_THRESHOLD = 500 // in MB
        private const val HUNDRED = 100

        // Temperature conversion
        private const val BATTERY_TEMP_SCALE_FACTOR =
                10.0f // Convert battery temperature to °C
    }

    /**
     * Resolved on first access, which happens inside the getters' try blocks, so a failed lookup
     * or cast becomes a sentinel value instead of a rejection.
     */
    private val activityManager by lazy {
        reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }
    private val batteryManager by lazy {
        reactApplicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    }

    private val powerManager by lazy {
        reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    override fun getName(): String = "PerformanceMonitorModule"

    @ReactMethod
    fun getPerformanceMetrics(promise: Promise) {
        try {
            val metrics = collectPerformanceMetrics()
            promise.resolve(metrics)
        } catch (e: Exception) {
            promise.reject(
                    "PERFORMANCE_METRICS_ERROR",
                    "Failed to get performance metrics",
                    e
            )
        }
    }

    @ReactMethod
    fun evaluatePerformanceIssues(promise: Promise) {
        try {
            val metrics = collectPerformanceMetrics()
            val evaluation = evaluateIssues(metrics)
            promise.resolve(evaluation)
        } catch (e: Exception) {
            promise.reject(
                    "PERFORMANCE_EVALUATION_ERROR",
                    "Failed to evaluate performance",
                    e
            )
        }
    }

    @ReactMethod
    fun getPerformanceMetricsForAnalytics(promise: Promise) {
        try {
            val metrics = collectPerformanceMetrics()
            val analyticsMetrics = formatMetricsForAnalytics(metrics)
            promise.resolve(analyticsMetrics)
        } catch (e: Exception) {
            promise.reject(
                    "PERFORMANCE_METRICS_ERROR",
                    "Failed to get analytics metrics",
                    e
            )
        }
    }

    /**
     * Numeric values are stored as doubles, and evaluateIssues and formatMetricsForAnalytics read
     * them back with getDouble or getInt under the same keys.
     */
    private fun collectPerformanceMetrics(): WritableMap {
        val (totalRam, availableRam) = getMemoryInfo()
        val (batteryPercentage, batteryState) = getBatteryInfo()
        val deviceTemperature = getBatteryTemperature()
        val (totalStorage, availableStorage) = getInternalStorage()
        val lowRamState = getLowRamState()
        val powerSaveMode = getPowerSaveMode()

        return WritableNativeMap().apply {
            putDouble("totalRam", totalRam.toDouble())
            putDouble("availableRam", availableRam.toDouble())
            putInt("batteryPercentage", batteryPercentage)
            putDouble("deviceTemperature", deviceTemperature.toDouble())
            putDouble("totalStorage", totalStorage.toDouble())
            putDouble("availableStorage", availableStorage.toDouble())
            putString("lowRamState", lowRamState)
            putString("batteryState", batteryState)
            putString("powerSaveMode", powerSaveMode)
        }
    }

    /**
     * Builds a bullet-list summary from fixed thresholds. The sentinels mostly stay silent: -1
     * battery fails the >= 0 guard, and a -1 temperature is never above 45.
     */
    private fun evaluateIssues(metrics: WritableMap): WritableMap {
        val totalRam = metrics.getDouble("totalRam")
        val availableRam = metrics.getDouble("availableRam")
        val batteryPercentage = metrics.getInt("batteryPercentage")
        val deviceTemperature = metrics.getDouble("deviceTemperature").toFloat()
        val availableStorage = metrics.getDouble("availableStorage").toLong()
        val lowRamState = metrics.getString("lowRamState")
        val powerSaveMode = metrics.getString("powerSaveMode")

        val issues = mutableListOf<String>()

        // Check RAM usage
        val ramUsagePercentage = (availableRam / totalRam * HUNDRED)
        if (ramUsagePercentage < RAM_USAGE_PERCENTAGE_THRESHOLD) {
            issues.add(
                    "Low RAM: Only ${String.format(Locale.ENGLISH, "%.1f", ramUsagePercentage)}% available"
            )
        }

        // Check battery level
        if (batteryPercentage >= 0 && batteryPercentage < BATTERY_PERCENTAGE_THRESHOLD) {
            issues.add("Low Battery: $batteryPercentage%")
        }

        // Check device temperature
        if (deviceTemperature > DEVICE_TEMPERATURE_THRESHOLD) {
            issues.add(
                    "High Temperature: ${String.format(Locale.ENGLISH, "%.1f", deviceTemperature)}°C"
            )
        }

        // Check if storage is nearly full
        val availableStorageInMegaBytes = availableStorage / BYTES_PER_MB
        // For example, 300,000,000 bytes is 286 MB after truncation, which is below 500 and is
        // reported as "Low Storage: 286MB available".
        if (availableStorageInMegaBytes < STORAGE_THRESHOLD) {
            issues.add("Low Storage: ${availableStorageInMegaBytes}MB available")
        }

        // Check low RAM state
        if (lowRamState == "TRUE") {
            issues.add("Low RAM Device: Performance may be limited")
        }

        // Check power saving mode
        if (powerSaveMode == "ENABLED") {
            issues.add("Power Saving Mode: Device performance may be reduced")
        }

        return WritableNativeMap().apply {
            putInt("issueCount", issues.size)
            // Two issues produce "• A\n• B". An empty list still produces the bare prefix "• ", so
            // callers must check hasIssues rather than the string.
            putString("issues", issues.joinToString("\n• ", prefix = "• "))
            putBoolean("hasIssues", issues.isNotEmpty())
        }
    }

    /**
     * Converts bytes to whole megabytes using integer division before storing them as doubles, so
     * 3,000,000,000 bytes becomes 2861.0. A -1 sentinel becomes 0.
     */
    private fun formatMetricsForAnalytics(metrics: WritableMap): WritableMap {
        return WritableNativeMap().apply {
            // TOTAL_RAM
            val totalRamBytes = metrics.getDouble("totalRam").toLong()
            val totalRamMB = totalRamBytes / BYTES_PER_MB
            putDouble("TOTAL_RAM_MB", totalRamMB.toDouble())

            // AVAILABLE_RAM
            val availableRamBytes = metrics.getDouble("availableRam").toLong()
            val availableRamMB = availableRamBytes / BYTES_PER_MB
            putDouble("AVAILABLE_RAM_MB", availableRamMB.toDouble())

            // TOTAL_STORAGE
            val totalStorageBytes = metrics.getDouble("totalStorage").toLong()
            val totalStorageMB = totalStorageBytes / BYTES_PER_MB
            putDouble("TOTAL_STORAGE_MB", totalStorageMB.toDouble())

            // AVAILABLE_STORAGE
            val availableStorageBytes = metrics.getDouble("availableStorage").toLong()
            val availableStorageMB = availableStorageBytes / BYTES_PER_MB
            putDouble("AVAILABLE_STORAGE_MB", availableStorageMB.toDouble())

            // BATTERY_PERCENTAGE
            val batteryPercentage = metrics.getInt("batteryPercentage")
            // A failed battery reading shows up here as "-1%".
            putString("BATTERY_PERCENTAGE", "$batteryPercentage%")

            // BATTERY_STATE
            putString("BATTERY_STATE", metrics.getString("batteryState") ?: "UNKNOWN")

            // IS_LOW_RAM
            putString("IS_LOW_RAM", metrics.getString("lowRamState") ?: "UNKNOWN")

            // POWER_SAVE_MODE
            putString("POWER_SAVE_MODE", metrics.getString("powerSaveMode") ?: "UNKNOWN")

            // DEVICE_TEMPERATURE
            val deviceTemp = metrics.getDouble("deviceTemperature").toFloat()
            // One decimal place with an English locale, so a failed reading appears as "-1.0°C".
            putString(
                    "DEVICE_TEMPERATURE",
                    "${String.format(Locale.ENGLISH, "%.1f", deviceTemp)}°C"
            )
        }
    }

    /**
     * getMemoryInfo fills the passed MemoryInfo in place. totalMem and availMem are both in bytes.
     */
    private fun getMemoryInfo(): Pair<Long, Long> {
        return try {
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val totalRam = memoryInfo.totalMem
            val availableRam = memoryInfo.availMem
            Pair(totalRam, availableRam)
        } catch (_: Throwable) {
            Pair(-1L, -1L)
        }
    }

    private fun getBatteryInfo(): Pair<Int, String> {
        return try {
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100.
            val batteryPercentage =
                    batteryManager.getIntProperty(
                            BatteryManager.BATTERY_PROPERTY_CAPACITY
                    )
            val isCharging = batteryManager.isCharging
            val batteryState = if (isCharging) "CHARGING" else "NOT_CHARGING"
            Pair(batteryPercentage, batteryState)
        } catch (_: Throwable) {
            Pair(-1, "UNKNOWN")
        }
    }

    private fun getBatteryTemperature(): Float {
        return try {
            // Passing a null receiver registers nothing. The call just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if none exists.
            val batteryStatus =
                    reactApplicationContext.registerReceiver(
                            null,
                            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
            // Either a missing intent or a missing extra collapses to -1, and both lead to the -1f
            // result.
            val temperatureDace =
                    batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            if (batteryStatus != null && temperatureDace != -1) {
                temperatureDace / BATTERY_TEMP_SCALE_FACTOR
            } else {
                -1f
            }
        } catch (_: Throwable) {
            -1f
        }
    }

    /**
     * Get internal storage information
     * @return Pair of (totalStorage, availableStorage) in bytes
     */
    private fun getInternalStorage(): Pair<Long, Long> {
        return try {
            // Measures the partition holding the app data directory. availableBytes counts only
            // the space usable by this app.
            val stat = StatFs(Environment.getDataDirectory().path)
            val totalStorage = stat.totalBytes
            val availableStorage = stat.availableBytes
            Pair(totalStorage, availableStorage)
        } catch (_: Throwable) {
            Pair(-1L, -1L)
        }
    }

    private fun getLowRamState(): String =
            try {
                // This is a fixed device classification, not the current memory pressure.
                val isLowRamDevice = activityManager.isLowRamDevice
                if (isLowRamDevice) {
                    "TRUE"
                } else {
                    "FALSE"
                }
            } catch (_: Throwable) {
                "UNKNOWN"
            }

    private fun getPowerSaveMode(): String =
            try {
                // Reflects the system battery-saver setting at the moment of the call.
                val isPowerSaveMode = powerManager.isPowerSaveMode
                if (isPowerSaveMode) {
                    "ENABLED"
                } else {
                    "DISABLED"
                }
            } catch (_: Throwable) {
                "UNKNOWN"
            }
}
