/*
 * Stand-in for RootEncoder, which no reachable registry serves: an image drawn over the video by
 * the GL renderer. No GL runs here; it keeps the image and where it is placed.
 */
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

public class ImageObjectFilterRender {
    private Bitmap image;
    private float scaleX, scaleY, positionX, positionY;

    public void setImage(Bitmap image) { this.image = image; }
    public Bitmap getImage() { return image; }
    public void setScale(float x, float y) { scaleX = x; scaleY = y; }
    public void setPosition(float x, float y) { positionX = x; positionY = y; }
}
