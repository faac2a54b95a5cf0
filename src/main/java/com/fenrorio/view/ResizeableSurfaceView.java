/*
 * A SurfaceView sized through new FrameLayout params, which also forces a relayout and redraw on
 * refresh.
 */
package com.fenrorio.view;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class ResizeableSurfaceView extends SurfaceView {
    public ResizeableSurfaceView(Context context) {
        super(context);
    }

    public void resize(int width, int height) {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }
}
