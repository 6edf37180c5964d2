/*
 * Reads server TPS through reflection. At construction it looks up a public getTPS on the server's
 * runtime class, falling back to getTPS on Server.Spigot, and infers a legacy server from the
 * CraftBukkit package name. Each call invokes that method and returns at least three values, or
 * three -1 values when nothing usable comes back.
 */
package com.mineTro.minetro.features.metrics;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.Bukkit;

public class PaperTPSProvider implements TPSProvider {

    private static final double[] EMPTY_TPS = {-1, -1, -1};
    /**
     * Both initializers run during construction and need Bukkit.getServer(); any failure ends in
     * their catch, giving null and false.
     */
    private final Method getTPSMethod = getGetTPSMethod();
    private final boolean isLegacyPaper = isLegacyPaperVersion();

    private boolean isLegacyPaperVersion() {
        try {
            // Check for version in package name like org.bukkit.craftbukkit.v1_20_R1
            String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            // Example: segment v1_20_R1 splits to 20, and 20 <= 16 is false; a package with no
            // version segment throws and also gives false.
            int majorVersion = Integer.parseInt(version.split("_")[1]);
            return majorVersion <= 16; // Versions up to 1.16 go through Spigot.getTPS()
        } catch (Exception e) {
            return false;
        }
    }

    private Method getGetTPSMethod() {
        try {
            try {
                // Try Server.getTPS()
                return Bukkit.getServer().getClass().getMethod("getTPS");
            } catch (NoSuchMethodException e) {
                // Try Spigot.getTPS()
                Class<?> spigotClass = Class.forName("org.bukkit.Server$Spigot");
                return spigotClass.getMethod("getTPS");
            }
        } catch (Exception e) {
            // No getTPS method found
            return null;
        }
    }

    @Override
    public double[] getRecentTPS() {
        try {
            if (getTPSMethod != null) {
                Object result;
                // A legacy server whose own class has getTPS is called like a current one
                if (isLegacyPaper && !getTPSMethod.getDeclaringClass().isInstance(Bukkit.getServer())) {
                    // Call Spigot.getTPS()
                    Object spigot = Bukkit.getServer().getClass().getMethod("spigot").invoke(Bukkit.getServer());
                    // Reached when the server object is not an instance of the method's declaring
                    // class, so the method is invoked on the object the server's spigot() returns.
                    result = getTPSMethod.invoke(spigot);
                } else {
                    // Call Server.getTPS()
                    result = getTPSMethod.invoke(Bukkit.getServer());
                }

                if (result instanceof double[] tps) {
                    // Shorter arrays are padded with zeros, so {19.5} becomes {19.5, 0.0, 0.0}.
                    return tps.length >= 3 ? tps : Arrays.copyOf(tps, 3);
                }
            }
        } catch (Exception ignored) {
        }

        // Cloned so a caller writing into the result cannot change the shared constant.
        return EMPTY_TPS.clone();
    }

    @Override
    public double getCurrentTPS() {
        try {
            double[] tps = getRecentTPS();
            // Caps at 20.0, so 20.04 reports 20.0, while -1 passes through unchanged.
            return tps.length > 0 ? Math.min(20.0, tps[0]) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
