package com.mineTro.minetro.util;

import java.security.SecureRandom;

/**
 * Random codes for account linking.
 */
public class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return A six-digit code, zero-padded, such as "004217"
     */
    public static String generateLinkCode() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }
}
