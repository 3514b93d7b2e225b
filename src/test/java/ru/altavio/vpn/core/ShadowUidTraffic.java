/*
 * The host's part of TrafficStats under Robolectric (registered in robolectric.properties): the
 * kernel's per-app byte counters, which Robolectric reports as unsupported. Tests move them.
 * Main code never uses this class.
 */
package ru.altavio.vpn.core;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    public static volatile long rx;
    public static volatile long tx;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rx;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return tx;
    }
}
