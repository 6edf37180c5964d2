/*
 * Int constants for the WebSocket frame opcodes; values from 0x8 up are control frames, and the
 * private constructor blocks instantiation.
 */
package com.mineTro.minetro.libs.nvws.client;

public class WebSocketOpcode
{
    public static final int CONTINUATION = 0x0;
    public static final int TEXT         = 0x1;
    public static final int BINARY       = 0x2;
    public static final int CLOSE        = 0x8;
    public static final int PING         = 0x9;
    public static final int PONG         = 0xa;

    private WebSocketOpcode() {}
}
