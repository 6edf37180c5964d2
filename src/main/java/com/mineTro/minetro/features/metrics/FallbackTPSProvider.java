/*
 * Returns -1 for the current TPS and for each of three recent TPS values.
 */
package com.mineTro.minetro.features.metrics;

public class FallbackTPSProvider implements TPSProvider {
    @Override
    public double[] getRecentTPS() {
        return new double[] { -1, -1, -1 };
    }

    @Override
    public double getCurrentTPS() {
        return -1;
    }
}
