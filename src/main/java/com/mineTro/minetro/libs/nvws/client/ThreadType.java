/*
 * Labels for the four kinds of thread that are passed to the listener's thread lifecycle
 * callbacks.
 */
package com.mineTro.minetro.libs.nvws.client;

public enum ThreadType
{
    READING_THREAD,
    WRITING_THREAD,
    CONNECT_THREAD,
    FINISH_THREAD,
}
