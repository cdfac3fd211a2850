/*
 * Stand-in for RootEncoder, which no reachable registry serves: the surface that shows the camera
 * preview, and the GL interface that keeps the filters drawn over it.
 */
package com.pedro.library.view;

import android.content.Context;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenGlView extends SurfaceView {
    private final List<ImageObjectFilterRender> filters = new ArrayList<>();

    public OpenGlView(Context context) { super(context); }

    public void addFilter(ImageObjectFilterRender filter) { filters.add(filter); }
    public void clearFilters() { filters.clear(); }
    public List<ImageObjectFilterRender> getFilters() { return Collections.unmodifiableList(filters); }
}
