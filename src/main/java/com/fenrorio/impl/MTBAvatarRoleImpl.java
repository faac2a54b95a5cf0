/*
 * Implements a role as one slot per data kind. Updates overwrite the slot; pulls take the value
 * and clear it. Two updates between pulls keep only the second, and a pull with no update since
 * returns null. The role holds the view that shows it only weakly.
 */
package com.fenrorio.impl;

import com.fenrorio.MTBAvatarRole;
import com.fenrorio.MTBAvatarView;
import com.fenrorio.MTBFaceEmotion;
import com.fenrorio.MTBMusicBeatInfo;
import com.fenrorio.MTBMusicDanceInfo;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.unity.IDataDelivery;
import com.fenrorio.utils.UnityMessageUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the newest data the app handed it until UnityMessageUtil's timer pulls it.
 */
public class MTBAvatarRoleImpl implements MTBAvatarRole, IDataDelivery {
    private static final String TAG = "MTBAvatarRoleImpl";

    private final String mUid;
    /**
     * Weak, so the role alone doesn't keep the view reachable; reads null once the view is
     * collected or after release.
     */
    private WeakReference<MTBAvatarView> mAvatarViewRef = null;

    private final AtomicReference<MTBFaceEmotion> mEmotionData = new AtomicReference<>();
    private final AtomicReference<String> mBeatData = new AtomicReference<>();
    private final AtomicReference<String> mDanceData = new AtomicReference<>();

    public MTBAvatarRoleImpl(String uid) {
        mUid = uid;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    public MTBAvatarView getAvatarViewRef() {
        return mAvatarViewRef != null ? mAvatarViewRef.get() : null;
    }

    public void setAvatarViewRef(MTBAvatarView avatarView) {
        mAvatarViewRef = new WeakReference<>(avatarView);
    }

    @Override
    public int updateFaceEmotion(MTBFaceEmotion faceEmotion) {
        if (faceEmotion == null) {
            // Null input gives -2 here and in the other two update methods, and nothing stored
            // changes.
            return -2;
        }
        mEmotionData.set(faceEmotion);
        return 0;
    }

    @Override
    public int updateMusicBeatInfo(MTBMusicBeatInfo beatInfo) {
        if (beatInfo == null) {
            return -2;
        }
        // Stores only the string, so a reset info, carrying the engine's reset string, is
        // delivered like any other.
        mBeatData.set(beatInfo.mBeatInfoBase64Str);
        return 0;
    }

    @Override
    public int updateMusicDanceInfo(MTBMusicDanceInfo danceInfo) {
        if (danceInfo == null) {
            return -2;
        }
        mDanceData.set(danceInfo.mMusicInfoBase64Str);
        return 0;
    }

    @Override
    public MTBFaceEmotion pullEmotionData() {
        // getAndSet(null) hands each value out at most once; an update landing just after the swap
        // waits for the next pull.
        return mEmotionData.getAndSet(null);
    }

    @Override
    public String pullMusicBeatData() {
        return mBeatData.getAndSet(null);
    }

    @Override
    public String pullMusicDanceData() {
        return mDanceData.getAndSet(null);
    }

    /**
     * Unbinds from the view that shows this role, stops the delivery and destroys the actor
     * (message 6). Returns Unity's result.
     */
    public int release() {
        FenroRioLog.info(TAG, "release role, uid: " + mUid);
        MTBAvatarView avatarView = getAvatarViewRef();
        // Unbinds only if that view still shows this role, so a different role bound to the view
        // since then stays bound.
        if (avatarView instanceof MTBAvatarViewImpl && ((MTBAvatarViewImpl) avatarView).getAvatarRole() == this) {
            avatarView.setAvatarRole(null);
        }
        mAvatarViewRef = null;

        // The timer stops pulling for this uid before Unity is told to destroy it.
        UnityMessageUtil.instance().disconnectDataDelivery(mUid);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", mUid);
        return UnityMessageUtil.instance().syncCallUnity(6, params);
    }
}
