/*
 * Supplies a system service from PerformanceMonitorModule on demand as a Kotlin Function0: type 0
 * yields the activity manager, 1 the battery manager and any other value the power manager, each
 * fetched through the module's static accessor when invoke runs.
 */
package com.talnovex.android;

import kotlin.jvm.functions.Function0;

public final class PerformanceMetricsSupplier implements Function0 {
    public final PerformanceMonitorModule module;
    public final int type;

    public PerformanceMetricsSupplier(PerformanceMonitorModule module, int type) {
        this.type = type;
        this.module = module;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return PerformanceMonitorModule.activityManagerOf(this.module);
            case 1:
                return PerformanceMonitorModule.batteryManagerOf(this.module);
            default:
                return PerformanceMonitorModule.powerManagerOf(this.module);
        }
    }
}
