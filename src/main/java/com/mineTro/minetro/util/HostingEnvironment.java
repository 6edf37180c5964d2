package com.mineTro.minetro.util;

/**
 * Utility class for detecting and handling hosting provider specific environments.
 */
public class HostingEnvironment {
    /**
     * Both flags are evaluated once, when the class loads.
     */
    private static final boolean IS_ATERNOS = System.getenv("ATERNOS_SERVER_ID") != null;
    private static final boolean IS_EXAROTON = System.getenv("EXAROTON_SERVER_ID") != null;
    
    /**
     * Gets the console log URL for the current hosting environment.
     * 
     * @return The console log URL, or null if not on a managed hosting provider
     */
    public static String getLogsUrl() {
        // If both variables are set, the first check wins.
        if (IS_ATERNOS) {
            String serverId = System.getenv("ATERNOS_SERVER_ID");
            // Re-reads the variable, and a null value gives an empty id part.
            return "https://aternos.org/log/" + (serverId != null ? serverId : "");
        } else if (IS_EXAROTON) {
            String serverId = System.getenv("EXAROTON_SERVER_ID");
            return "https://exaroton.com/log/" + (serverId != null ? serverId : "");
        }
        return null;
    }
    
    /**
     * Gets the name of the current hosting provider, if applicable.
     * 
     * @return The hosting provider name, or null if not on a managed hosting provider
     */
    public static String getHostingName() {
        // Uses the same precedence as getLogsUrl, so the name and the URL always refer to the same
        // provider.
        if (IS_ATERNOS) return "Aternos";
        if (IS_EXAROTON) return "Exaroton";
        return null;
    }
    
    /**
     * Checks if the server is running on a managed hosting provider.
     * 
     * @return true if running on Aternos or Exaroton, false otherwise
     */
    public static boolean isManagedHosting() {
        return IS_ATERNOS || IS_EXAROTON;
    }
}
