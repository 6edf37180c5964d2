/*
 * Single-method callback that receives a numeric id together with its DataObject, usable as a
 * lambda.
 */
package com.mineTro.minetro.libs.jda.internal.utils;

import com.mineTro.minetro.libs.jda.api.utils.data.DataObject;

@FunctionalInterface
public interface CacheConsumer
{
    void execute(long id, DataObject data);
}
