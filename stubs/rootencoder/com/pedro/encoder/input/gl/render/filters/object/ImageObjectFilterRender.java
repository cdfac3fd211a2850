/*
 * Stand-in for RootEncoder, which no reachable registry serves: an image drawn over the video by
 * the GL renderer. No GL runs here, so nothing is placed; it keeps the image it is given.
 */
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

public class ImageObjectFilterRender {
    private Bitmap image;

    public void setImage(Bitmap image) { this.image = image; }
    public Bitmap getImage() { return image; }
    public void setScale(float x, float y) {}
    public void setPosition(float x, float y) {}
}
