/*
 * Common contract for reading recent and current server ticks per second.
 */
package com.mineTro.minetro.features.metrics;

public interface TPSProvider {
    double[] getRecentTPS();

    double getCurrentTPS();
}
