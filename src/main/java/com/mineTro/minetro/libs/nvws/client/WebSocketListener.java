/*
 * Callback contract for everything a WebSocket reports: state changes, connection success or
 * failure, disconnection, each incoming frame by type, assembled text and binary messages,
 * outgoing frames, worker thread lifecycle, and several kinds of error. Every method is declared
 * to throw Exception, so whatever calls a listener must be ready for it to fail.
 * handleCallbackError is the one method that receives an arbitrary Throwable rather than a
 * WebSocketException.
 */
package com.mineTro.minetro.libs.nvws.client;

import java.util.List;
import java.util.Map;

public interface WebSocketListener
{
    void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception;
    void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception;
    void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception;
    /**
     * Both close frames are passed in, together with a flag that says whether the server closed
     * the connection.
     */
    void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception;
    /**
     * onFrame is declared separately from the per-opcode methods below, so an implementation can
     * observe frames in general as well as by type.
     */
    void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    /**
     * There are two overloads of onTextMessage, one taking text as a String and one taking it as
     * raw bytes, and an implementation must supply both.
     */
    void onTextMessage(WebSocket websocket, String text) throws Exception;
    void onTextMessage(WebSocket websocket, byte[] data) throws Exception;
    void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception;
    /**
     * The three outgoing-frame callbacks cover a frame about to be sent, one that was sent, and
     * one that was not sent.
     */
    void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    void onError(WebSocket websocket, WebSocketException cause) throws Exception;
    void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;
    /**
     * Message-level errors receive the whole list of frames involved, while frame errors receive
     * the single frame.
     */
    void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception;
    void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception;
    void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception;
    void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;
    void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception;
    void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception;
    /**
     * Each header is given as a String array, so one header name may appear in more than one
     * entry.
     */
    void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception;
}
