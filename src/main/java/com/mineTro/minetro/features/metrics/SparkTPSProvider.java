/*
 * Reads TPS from the spark API entirely through reflection. The provider instance and its tps()
 * method are resolved once at construction and stay null when they cannot be found, and then every
 * call returns three -1 values. Otherwise each call polls the first three constants of the
 * TicksPerSecond window enum in declaration order.
 */
package com.mineTro.minetro.features.metrics;

import java.lang.reflect.Method;

public class SparkTPSProvider implements TPSProvider {
    private final Object spark = getSparkInstance();
    private final Method tpsMethod = getTpsMethod();

    @Override
    public double[] getRecentTPS() {
        if (spark == null || tpsMethod == null)
            return new double[] { -1, -1, -1 };

        try {
            Object tpsStat = tpsMethod.invoke(spark);
            if (tpsStat == null)
                return new double[] { -1, -1, -1 };

            // The poll method and the window enum are looked up again on every call.
            Method pollMethod = tpsStat.getClass().getMethod("poll",
                    Class.forName("me.lucko.spark.api.statistic.StatisticWindow$TicksPerSecond"));
            Class<?> statWindowClass = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$TicksPerSecond");
            Object[] windows = statWindowClass.getEnumConstants();

            double[] result = new double[3];
            // With fewer than three enum constants, the remaining slots stay 0.0.
            for (int i = 0; i < Math.min(3, windows.length); i++) {
                // A null or non-Double result throws here, and the whole call returns three -1
                // values.
                result[i] = (Double) pollMethod.invoke(tpsStat, windows[i]);
            }
            return result;
        } catch (Exception e) {
            return new double[] { -1, -1, -1 };
        }
    }

    @Override
    public double getCurrentTPS() {
        double[] recent = getRecentTPS();
        // Unlike PaperTPSProvider, this value is not capped at 20.
        return recent.length > 0 ? recent[0] : -1;
    }

    private static Object getSparkInstance() {
        try {
            Class<?> sparkProvider = Class.forName("me.lucko.spark.api.SparkProvider");
            return sparkProvider.getMethod("get").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static Method getTpsMethod() {
        try {
            Class<?> sparkClass = Class.forName("me.lucko.spark.api.Spark");
            return sparkClass.getMethod("tps");
        } catch (Exception e) {
            return null;
        }
    }
}
