/*
 * Callback that supplies a byte array each time generate is called.
 */
package com.mineTro.minetro.libs.nvws.client;

public interface PayloadGenerator
{
    byte[] generate();
}
