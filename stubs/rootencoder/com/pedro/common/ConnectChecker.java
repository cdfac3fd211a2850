/*
 * Stand-in for RootEncoder, which no reachable registry serves: the stream events that the library
 * reports to its caller.
 */
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
    void onNewBitrate(long bitrate);
}
