package com.fenrorio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that shows one Unity display.
 */
public abstract class MTBAvatarView extends FrameLayout {
    public MTBAvatarView(Context context) {
        super(context);
    }

    public MTBAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTBAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MTBAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shows the role in this view; null unbinds the one shown.
     */
    public int setAvatarRole(MTBAvatarRole role) {
        return 0;
    }

    public void refresh() {
        invalidate();
    }

    public void setShowOnTop(boolean showOnTop) {
        if (showOnTop) {
            bringToFront();
        }
    }

    /* saveType 0: PNG, 1: JPEG */
    public abstract int captureScreenshot(int saveType, String savePath);
}
