/*
 * Checks PerformanceMonitorModule's three results against device readings seeded in Robolectric:
 * the raw metrics, the list of issues and the map for analytics. Battery, power-save mode,
 * temperature and storage are seeded together by strainedDevice. The NativeMapShadows keep
 * WritableNativeMap's entries in Java, so the module's maps can be read back without the native
 * bridge library.
 */
package com.talnovex.android

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NativeMapShadows.Writable::class, NativeMapShadows.Readable::class, NativeMapShadows.Bridge::class])
class PerformanceMonitorModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = PerformanceMonitorPackage().createNativeModules(RecordingReactContext(app)).single()
        as PerformanceMonitorModule

    /**
     * This runs a promise-based method and casts the resolved value to a map.
     */
    private fun call(method: (FakePromise) -> Unit) = FakePromise().also(method).value as ReadableMap

    private fun strainedDevice() {
        val battery = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 12)
        shadowOf(battery).setIsCharging(true)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        // The sticky battery broadcast reports temperature in tenths of a degree, so 471 becomes
        // 47.1 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 471))
        // 4 KB blocks: 8 GB in all, 300 MB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_097_152, 76_800, 76_800)
    }

    @Test
    fun metricsIssuesAndTheAnalyticsMapComeFromTheDevice() {
        strainedDevice()

        val metrics = call(module::getPerformanceMetrics)
        assertEquals(12, metrics.getInt("batteryPercentage"))
        assertEquals("CHARGING", metrics.getString("batteryState"))
        assertEquals(47.1, metrics.getDouble("deviceTemperature"), 0.01)
        assertEquals("ENABLED", metrics.getString("powerSaveMode"))
        // The total is 2,097,152 blocks × 4096 bytes = 8,589,934,592 bytes. Free space is 76,800 ×
        // 4096 = 314,572,800 bytes, or 300 MB in units of 1,048,576.
        assertEquals(8_589_934_592.0, metrics.getDouble("totalStorage"), 0.0)

        val issues = call(module::evaluatePerformanceIssues)
        assertEquals(true, issues.getBoolean("hasIssues"))
        val text = issues.getString("issues")!!
        // Each problem appears as a bullet line. Four seeded conditions give Low Battery, High
        // Temperature, Power Saving Mode and Low Storage.
        assertTrue(text, text.contains("• Low Battery: 12%") && text.contains("High Temperature: 47.1°C") &&
            text.contains("Power Saving Mode") && text.contains("Low Storage: 300MB available"))
        // The bullets are joined by a newline, so splitting on a newline followed by a bullet
        // yields one piece per counted issue.
        assertEquals(text.split("\n• ").size, issues.getInt("issueCount"))

        val analytics = call(module::getPerformanceMetricsForAnalytics)
        assertEquals("12%", analytics.getString("BATTERY_PERCENTAGE"))
        assertEquals("47.1°C", analytics.getString("DEVICE_TEMPERATURE"))
        assertEquals("ENABLED", analytics.getString("POWER_SAVE_MODE"))
        // Storage in the analytics map is reported as megabytes, as a number.
        assertEquals(300.0, analytics.getDouble("AVAILABLE_STORAGE_MB"), 0.0)
    }

    @Test
    fun aMissingBatteryReadingIsMinusOneAndRaisesNoTemperatureIssue() {
        // Without the sticky battery broadcast there is no temperature reading, so it is reported
        // as -1.0.
        val metrics = call(module::getPerformanceMetrics)
        assertEquals(-1.0, metrics.getDouble("deviceTemperature"), 0.0)
        assertEquals(false, call(module::evaluatePerformanceIssues).getString("issues")!!.contains("Temperature"))
    }
}
