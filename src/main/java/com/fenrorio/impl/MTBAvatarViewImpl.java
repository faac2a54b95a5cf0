/*
 * Hosts a resizeable SurfaceView that Unity renders an avatar into, addressed by a display index
 * taken from the shared DisplayIndexAllocator in every constructor. On attach, the surface view is
 * created and added after the first global layout at this view's size. surfaceChanged then hands
 * the surface to UnityPlayerMgr under that index, reports the size to Unity, and tells the
 * allocator, which calls back registered views through onDisplayChangeUpdated. setAvatarRole binds
 * or unbinds a role uid through synchronous Unity calls and keeps a weak two-way link with the
 * role. release ends the lifecycle by notifying Unity, dropping the role, unregistering and
 * recycling the index, after which isInvalid is true.
 */
package com.fenrorio.impl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fenrorio.MTBAvatarRole;
import com.fenrorio.MTBAvatarView;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.utils.UnityMessageUtil;
import com.fenrorio.view.DisplayIndexAllocator;
import com.fenrorio.view.ResizeableSurfaceView;
import com.fenrorio.view.UnityPlayerMgr;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MTBAvatarViewImpl extends MTBAvatarView implements SurfaceHolder.Callback, DisplayIndexAllocator.OnDisplayUpdatedNotify {
    private static final String TAG = "MTBAvatarViewImpl";

    /**
     * -1 means no index is held: init sets it, recycle resets it, and isInvalid plus several
     * guards test for -1.
     */
    public int                                      mDisplayIndex = -1;
    private ResizeableSurfaceView mSurfaceView;
    private Surface mDisplaySurface;
    /**
     * Weak, so this view does not keep the role alive; getAvatarRole returns null once the role is
     * collected or the reference is cleared.
     */
    private WeakReference<MTBAvatarRoleImpl>        mAvatarRoleRef;
    /**
     * Uid of the bound role, empty when nothing is bound; setAvatarRole(null) uses it to decide
     * whether an unbind call is needed at all.
     */
    private String mUid = "";

    /**
     * Both stay -1 until the first surfaceChanged, then hold the latest surface size, and become 0
     * after surfaceDestroyed.
     */
    private int mAvatarSurfaceWidth = -1;
    private int mAvatarSurfaceHeight = -1;

    public MTBAvatarViewImpl(Context context) {
        super(context);
        init();
    }

    public MTBAvatarViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MTBAvatarViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MTBAvatarViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Forwards to the child surface view too, so hiding this view also hides the surface showing
     * the rendered avatar.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(visibility);
        }
    }

    /**
     * Each instance takes its own index here and stays registered for display updates until
     * release removes it.
     */
    private void init() {
        mDisplayIndex = DisplayIndexAllocator.instance().allocate();
        FenroRioLog.info(TAG, "avatar view init, display index: " + mDisplayIndex);

        DisplayIndexAllocator.instance().addOnDisplayUpdatedNotify(this);
    }

    @Override
    public void onDisplayChangeUpdated(int callIndex, int maxIndex) {
        if (callIndex == mDisplayIndex) {
            // 由自己回调自己，不再重新设置
            return;
        }
        if (maxIndex == mDisplayIndex) {
            if (mDisplaySurface != null && mDisplaySurface.isValid()) {
                UnityPlayerMgr.instance().displayChanged(mDisplayIndex, mDisplaySurface);
                FenroRioLog.warn(TAG, "ForceUpgrade Unity.Display.displays by DisplayIndex:" + mDisplayIndex);
            }
        }
    }

    @Override
    public int setAvatarRole(MTBAvatarRole role) {
        super.setAvatarRole(role);
        FenroRioLog.info(TAG, "DisplayIndex " + mDisplayIndex + " setAvatarRole : " + role + ", uid: " + (role != null ? role.getUid() : "empty."));

        int ret = 0;
        if(role != null) {
            if (role instanceof MTBAvatarRoleImpl) {
                MTBAvatarRoleImpl roleImpl = (MTBAvatarRoleImpl) role;
                // 如果该角色已被其他视图绑定过，通知原来绑定的视图重置状态
                MTBAvatarView lastAvatarView = roleImpl.getAvatarViewRef();
                // The earlier view drops its reference only if it still holds this uid, then
                // refresh makes it notify the allocator.
                if (lastAvatarView != null && lastAvatarView instanceof MTBAvatarViewImpl) {
                    MTBAvatarViewImpl impl = (MTBAvatarViewImpl) lastAvatarView;
                    impl.checkAndRemoveRoleRef(role.getUid());
                    impl.refresh();
                }

                // Links both ways, so a later setAvatarRole on another view can find and reset
                // this one.
                mAvatarRoleRef = new WeakReference<>(roleImpl);
                mAvatarRoleRef.get().setAvatarViewRef(this);
            }

            // The uid is stored and sent even when the role is not an MTBAvatarRoleImpl; in that
            // case no weak reference is kept.
            mUid = role.getUid();

            Map<String, Object> map = new HashMap<>();
            map.put("displayIndex", mDisplayIndex);
            map.put("uid", mUid);
            ret = UnityMessageUtil.instance().syncCallUnity(15, map);
        }
        else {
            // 之前未设置过role时直接返回
            if (TextUtils.isEmpty(mUid)) {
                // If no uid is bound, no Unity call is made and 0 is returned.
                return ret;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("displayIndex", mDisplayIndex);
            map.put("uid", mUid);
            ret = UnityMessageUtil.instance().syncCallUnity(16, map);
            // Clearing happens after the call, because the call still needs mUid.
            checkAndRemoveRoleRef(mUid);
        }

        return ret;
    }

    public MTBAvatarRole getAvatarRole() {
        if (mAvatarRoleRef != null) {
            return mAvatarRoleRef.get();
        }
        return null;
    }

    /**
     * Clears the weak reference only when it still points to a role with this uid, and clears mUid
     * only when it matches, so a view already rebound to another role keeps that binding.
     */
    private void checkAndRemoveRoleRef(String uid) {
        if (mAvatarRoleRef != null) {
            if (mAvatarRoleRef.get() != null) {
                if (mAvatarRoleRef.get().getUid().equals(uid)) {
                    mAvatarRoleRef.clear();
                    mAvatarRoleRef = null;
                }
            }
        }
        if (uid.equals(mUid)) {
            mUid = "";
        }
    }

    private void recycle() {
        // 1. invalidate view
        invalidate();

        // Acts only for an index above 0; any other value is logged as already recycled.
        if (mDisplayIndex > 0) {
            // 2. 解绑surface
            int displayIndex = mDisplayIndex;
            // After 100 ms, Unity's display for that index is given a null surface and the
            // allocator is told, so other registered views get onDisplayChangeUpdated.
            postDelayed(() -> {
                UnityPlayerMgr.instance().displayChanged(displayIndex, null);
                DisplayIndexAllocator.instance().notifyDisplayUpdated(displayIndex);
            }, 100);
            FenroRioLog.info(TAG, "recycle, index of display: " + mDisplayIndex);
            // 4. recycle display index
            DisplayIndexAllocator.instance().recycle(mDisplayIndex);
            mDisplayIndex = -1;

            // release surface
            if (mSurfaceView != null) {
                removeView(mSurfaceView);
                // Removing the callback stops later surfaceChanged and surfaceDestroyed events
                // from reaching this view.
                mSurfaceView.getHolder().removeCallback(this);
                mSurfaceView = null;
            }
            if (mDisplaySurface != null) {
                mDisplaySurface.release();
                mDisplaySurface = null;
            }

        }
        else {
            FenroRioLog.info(TAG, "MTBAvatarViewPro: " + this + " has been recycle.");
        }
    }

    /**
     * Returns 0 on every path; once invalid it returns early, so repeated calls do nothing. A
     * failing Unity call is only printed, so cleanup still runs.
     */
    public int release() {
        FenroRioLog.info(TAG, "release view, display index: " + mDisplayIndex);
        if (isInvalid()) {
            return 0;
        }
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("displayIndex", mDisplayIndex);
            UnityMessageUtil.instance().syncCallUnity(8, map);
        }catch (Exception e) {
            e.printStackTrace();
        }

        mUid = "";
        if (mAvatarRoleRef != null) {
            mAvatarRoleRef.clear();
            mAvatarRoleRef = null;
        }

        // Unregistered before recycle, so the notification that recycle posts no longer reaches
        // this view.
        DisplayIndexAllocator.instance().removeOnDisplayUpdatedNotify(this);
        recycle();

        return 0;
    }


    public boolean isInvalid() {
        return mDisplayIndex == -1;
    }

    public int getAvatarSurfaceWidth() {
        return mAvatarSurfaceWidth;
    }

    public int getAvatarSurfaceHeight() {
        return mAvatarSurfaceHeight;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FenroRioLog.info(TAG, "surfaceCreated holder: " + holder + " DisplayIndex: " + mDisplayIndex);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        FenroRioLog.info(TAG, "surfaceChanged width: " + width + " height: " + height + " holder: " + holder);

        if (mDisplayIndex != -1) {
            try {
                JSONObject map = new JSONObject();
                map.put("displayIndex", mDisplayIndex);
                map.put("width", width);
                map.put("height", height);
                UnityMessageUtil.instance().asyncCallUnity(19, map);
            } catch (Exception e){
                FenroRioLog.error(TAG, e.getMessage());
            }

            mDisplaySurface = holder.getSurface();
            UnityPlayerMgr.instance().displayChanged(mDisplayIndex, mDisplaySurface);
            FenroRioLog.info(TAG, "UpdateUnitySurface updateDisplayInternal, onSurfaceTextureAvailable index: " + mDisplayIndex + ", Available: " + mDisplaySurface.isValid());
            DisplayIndexAllocator.instance().notifyDisplayUpdated(mDisplayIndex);

            mAvatarSurfaceWidth = width;
            mAvatarSurfaceHeight = height;

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FenroRioLog.info(TAG, "surfaceDestroyed index:" + mDisplayIndex);
        mAvatarSurfaceWidth = 0;
        mAvatarSurfaceHeight = 0;
        if (mDisplayIndex == -1) {
            FenroRioLog.warn(TAG, "onSurfaceTextureSizeChanged error, mDisplayIndex is -1");
        }
        else {
            DisplayIndexAllocator.instance().notifyDisplayUpdated(mDisplayIndex);
        }
    }

    @Override
    public void refresh() {
        FenroRioLog.info(TAG, "refresh");

        super.refresh();
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            if (mSurfaceView != null) {
                mSurfaceView.refresh();
            }
            DisplayIndexAllocator.instance().notifyDisplayUpdated(mDisplayIndex);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        FenroRioLog.debug(TAG, "DisplayIndex " + mDisplayIndex + " onAttachedToWindow ");

        if (mSurfaceView == null) {
            mSurfaceView = new ResizeableSurfaceView(getContext());
            mSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            mSurfaceView.getHolder().addCallback(this);
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so this runs once per attach.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try {
                    mSurfaceView.resize(getWidth(), getHeight());
                    // addView throws if the child already has a parent; the catch logs that and
                    // any other failure.
                    addView(mSurfaceView);

                    // 刷新一下外层surfaceView
                    mSurfaceView.refresh();
                } catch (Exception e) {
                    FenroRioLog.error(TAG, "onAttachedToWindow failed, e: %s", e);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        FenroRioLog.debug(TAG, "DisplayIndex " + mDisplayIndex + " onDetachedFromWindow.");
        try {
            removeView(mSurfaceView);
            mSurfaceView = null;
        } catch (Exception e) {
            FenroRioLog.error(TAG, "onDetachedFromWindow failed: %s", e);
        }
    }

    @Override
    public void setShowOnTop(boolean showOnTop){
        super.setShowOnTop(showOnTop);
        if (mSurfaceView == null) return;
        mSurfaceView.setZOrderMediaOverlay(showOnTop);
        mSurfaceView.setZOrderOnTop(showOnTop);
    }

    @Override
    public int captureScreenshot(int saveType, String savePath) {
        FenroRioLog.info(TAG, "captureScreenSnapshot, save type: %d, path: %s", saveType, savePath);
        if (saveType != 0 &&
                saveType != 1) {
            FenroRioLog.error(TAG, "captureScreenSnapshot doesn't support type: %d", saveType);
            return -2;
        }
        else if (savePath == null) {
            FenroRioLog.error(TAG, "captureScreenshot save path is null");
            return -2;
        }

        if (mSurfaceView != null && mDisplayIndex > 0) {
            int width = mSurfaceView.getWidth();
            int height = mSurfaceView.getHeight();
            if (width == 0 || height == 0) {
                FenroRioLog.error(TAG, "surface view w: %d, h: %d", width, height);
                return -5;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("displayIndex", mDisplayIndex);
            map.put("savePath", savePath);
            map.put("saveType", saveType);
            map.put("width", width);
            map.put("height", height);

            return UnityMessageUtil.instance().syncCallUnity(32, map);
        }
        else {
            FenroRioLog.error(TAG, "surface is null");
            return -5;
        }
    }
}
