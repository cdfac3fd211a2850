/*
 * Stand-in for RootEncoder, which no reachable registry serves: the camera sides.
 */
package com.pedro.encoder.input.video;

public final class CameraHelper {
    private CameraHelper() {}

    public enum Facing { BACK, FRONT }
}
