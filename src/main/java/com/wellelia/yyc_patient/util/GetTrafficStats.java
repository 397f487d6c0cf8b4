/*
 * Measures the bytes the device receives between start and stopAndGet, using TrafficStats totals
 * and one shared instance.
 */
package com.wellelia.yyc_patient.util;

import android.net.TrafficStats;

/**
 * 获取短时间流量
 */
public class GetTrafficStats {
    private static GetTrafficStats getTrafficStats = new GetTrafficStats();
    private long startTraffic = 0;
    private GetTrafficStats() {

    }

    public static GetTrafficStats getInstance() {
        return getTrafficStats;
    }

    public void start() {
        startTraffic = TrafficStats.getTotalRxBytes();
    }

    /**
     * 获取短时间的总流量
     * @return
     */
    public long stopAndGet() {
        long now = TrafficStats.getTotalRxBytes();
        // Divides by 1000 and truncates, so 2,500 bytes gives 2. Without start, the base is 0.
        return (now - startTraffic)/1000;
    }
}
