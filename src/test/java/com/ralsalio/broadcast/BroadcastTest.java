/*
 * Robolectric tests that drive BroadcastActivity through Screen. They cover the camera and
 * microphone request at launch, the checks that refuse a YouTube feed, the locked controls and
 * reconnect limit while sending, and the ways a feed stops. Each test builds its own Screen, so it
 * launches a fresh activity. Streaming and preview state are read from the RtmpCamera2 that Screen
 * takes from the activity's private camera field.
 */
package com.ralsalio.broadcast;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch, start the YouTube feed, stop it, switch camera. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * Status line expected each time the feed is sending, including after each reconnect.
     */
    private static final String SENDING = "Sending to YouTube · check YouTube Studio preview";

    /**
     * The request must list camera before microphone, in that order. When it is denied, the
     * preview never starts.
     */
    @Test public void launchAsksForCameraAndMicrophoneAndPreviewsOnlyWhenAllowed() throws Exception {
        Screen denied = new Screen(false);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, shadowOf(denied.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Camera and microphone permission required. Enable them in Android app settings.", denied.status());
        assertFalse(denied.camera().isOnPreview());

        Screen allowed = new Screen(true);
        assertEquals("Camera ready · not broadcasting", allowed.status());
        assertTrue(allowed.camera().isOnPreview());
    }

    /**
     * The checks run in a fixed order. A missing camera is reported even when the key is valid. A
     * missing score is reported before the key is looked at. Once a match exists, a key containing
     * spaces is refused, and the camera never starts streaming.
     */
    @Test public void feedIsRefusedWithoutCameraCurrentScoreOrValidKey() throws Exception {
        Screen denied = new Screen(false);
        denied.startFeed(Screen.KEY);
        assertEquals("Camera is not ready", denied.status());

        Screen screen = new Screen(true);
        screen.startFeed(Screen.KEY);
        assertEquals("Create a manual match or connect a current website scorecard first", screen.status());
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        screen.startFeed("key with spaces");
        assertEquals("Enter a valid YouTube stream key", screen.status());
        assertFalse(screen.camera().isStreaming());
    }

    @Test public void feedStreamsToYouTubeWithControlsLockedAndRetriesFiveTimes() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        // The spaces around the key are trimmed before the key is appended to the ingest URL
        // checked next.
        screen.startFeed(" " + Screen.KEY + " ");
        RtmpCamera2 camera = screen.camera();
        assertEquals("rtmps://a.rtmps.youtube.com:443/live2/" + Screen.KEY, camera.getUrl());
        assertEquals(SENDING, screen.status());
        // While sending, the match, scorecard, key and link controls are all disabled, so the
        // feed's inputs cannot change.
        assertFalse(screen.view("New manual match · no link needed").isEnabled());
        assertFalse(screen.view("Connect scorecard").isEnabled());
        assertFalse(screen.keyField().isEnabled());
        assertFalse(screen.linkField().isEnabled());

        // Five failures in a row each show the reconnecting text. Three seconds of main-looper
        // time then bring back the sending status, so five retries are allowed.
        for (int attempt = 0; attempt < 5; attempt++) {
            screen.activity.onConnectionFailed("timeout");
            Screen.idle();
            assertEquals("Connection lost · reconnecting…", screen.status());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(SENDING, screen.status());
        }
        // The sixth failure stops streaming and unlocks the start button and the key field.
        screen.activity.onConnectionFailed("timeout");
        Screen.idle();
        assertFalse(camera.isStreaming());
        assertTrue(screen.view("Start YouTube feed").isEnabled());
        assertTrue(screen.keyField().isEnabled());
    }

    @Test public void authErrorStopsTheFeed() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        screen.startFeed(Screen.KEY);
        screen.activity.onAuthError();
        Screen.idle();
        assertFalse(screen.camera().isStreaming());
        // An auth error clears the key field as well as stopping the stream.
        assertEquals("", screen.keyField().getText().toString());
        assertTrue(screen.view("New manual match · no link needed").isEnabled());
    }

    /**
     * Three separate stops are checked: a confirmed Stop broadcast, pausing the activity, and the
     * preview surface being destroyed. Confirming and pausing also clear the key.
     */
    @Test public void feedStopsOnConfirmOnLeavingAndOnLosingTheSurfaceClearingTheKey() throws Exception {
        Screen screen = new Screen(true);
        screen.newMatch("20", "Ali, Ben", "Cal, Dev");
        RtmpCamera2 camera = screen.camera();
        screen.startFeed(Screen.KEY);
        screen.tap("Stop broadcast");
        assertEquals("Stop sending video to YouTube?", shadowOf(Screen.dialog()).getMessage());
        Screen.confirm();
        assertFalse(camera.isStreaming());
        assertEquals("", screen.keyField().getText().toString());
        assertTrue(screen.view("Start YouTube feed").isEnabled());

        screen.startFeed(Screen.KEY);
        assertTrue(camera.isStreaming());
        screen.controller.pause();
        assertFalse(camera.isStreaming());
        assertFalse(camera.isOnPreview());
        assertEquals("", screen.keyField().getText().toString());

        // The test resumes the activity before starting again. After the pause the preview is also
        // off.
        screen.controller.resume();
        screen.startFeed(Screen.KEY);
        assertTrue(camera.isStreaming());
        Launch.surface(screen.activity, false);
        assertFalse(camera.isStreaming());
        assertFalse(camera.isOnPreview());
    }

    /**
     * The camera starts on the back side, and each tap turns it to the other side.
     */
    @Test public void switchCameraTurnsThePreviewToTheOtherSide() throws Exception {
        Screen screen = new Screen(true);
        RtmpCamera2 camera = screen.camera();
        assertEquals(CameraHelper.Facing.BACK, camera.getFacing());
        screen.tap("Switch camera");
        assertEquals(CameraHelper.Facing.FRONT, camera.getFacing());
        screen.tap("Switch camera");
        assertEquals(CameraHelper.Facing.BACK, camera.getFacing());
    }
}
