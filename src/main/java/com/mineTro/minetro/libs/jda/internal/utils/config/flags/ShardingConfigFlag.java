/*
 * Enum of sharding option flags; getDefault builds a new, empty EnumSet on each call, so no flag
 * is set by default.
 */
package com.mineTro.minetro.libs.jda.internal.utils.config.flags;

import java.util.EnumSet;

public enum ShardingConfigFlag
{
    SHUTDOWN_NOW
    ;

    public static EnumSet<ShardingConfigFlag> getDefault()
    {
        return EnumSet.noneOf(ShardingConfigFlag.class);
    }
}
