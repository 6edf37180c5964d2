/*
 * Five states that a WebSocket reports through onStateChanged, from creation to closed.
 */
package com.mineTro.minetro.libs.nvws.client;

public enum WebSocketState
{
    CREATED,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
}
