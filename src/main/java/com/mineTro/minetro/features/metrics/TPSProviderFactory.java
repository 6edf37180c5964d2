/*
 * Creates the TPS source, always returning a new PaperTPSProvider.
 */
package com.mineTro.minetro.features.metrics;

public class TPSProviderFactory {
    public static TPSProvider create() {
        return new PaperTPSProvider();
    }
}
