/*
 * Stand-in for RootEncoder, which no reachable registry serves: camera, encoders and the RTMPS
 * stream to YouTube's ingest server. No device, encoder or server is reached; it keeps the camera
 * side, the preview and stream state and the url, and reports stream events to the ConnectChecker
 * as the library does.
 */
package com.pedro.library.rtmp;

import android.os.Handler;
import android.os.Looper;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

public class RtmpCamera2 {
    private final OpenGlView view;
    private final ConnectChecker checker;
    private final StreamClient client = new StreamClient();
    private CameraHelper.Facing facing;
    private boolean onPreview, streaming;
    private String url;

    public RtmpCamera2(OpenGlView view, ConnectChecker checker) { this.view = view; this.checker = checker; }

    public void startPreview(CameraHelper.Facing facing, int width, int height, int rotation) { this.facing = facing; onPreview = true; }
    public void stopPreview() { onPreview = false; }
    public boolean isOnPreview() { return onPreview; }
    public void switchCamera() { facing = facing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK; }
    public CameraHelper.Facing getFacing() { return facing; }
    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo) { return true; }
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) { return true; }
    public void startStream(String url) { this.url = url; streaming = true; connect(); }
    public void stopStream() { streaming = false; checker.onDisconnect(); }
    public boolean isStreaming() { return streaming; }
    public String getUrl() { return url; }
    public OpenGlView getGlInterface() { return view; }
    public StreamClient getStreamClient() { return client; }

    private void connect() { checker.onConnectionStarted(url); checker.onConnectionSuccess(); }

    public final class StreamClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int reTries;

        public void setLogs(boolean enabled) {}
        public void setReTries(int reTries) { this.reTries = reTries; }
        /** Uses one attempt to reconnect to the same url after the delay; false once none are left. */
        public boolean reTry(long delay, String reason, String backupUrl) {
            if (reTries <= 0) return false;
            reTries -= 1;
            handler.postDelayed(() -> { if (streaming) connect(); }, delay);
            return true;
        }
    }
}
