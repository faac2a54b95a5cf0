package com.fenrorio.view;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out Unity display indices to avatar views. Display 0 is Unity's own, so indices start at
 * 1 and end at Unity's last display.
 */
public final class DisplayIndexAllocator {
    private static final int kMaxDisplayIndex = 7;

    public interface OnDisplayUpdatedNotify {
        void onDisplayChangeUpdated(int callIndex, int maxIndex);
    }

    private static DisplayIndexAllocator mInstance = null;

    private final TreeSet<Integer> mAllocatedIndices = new TreeSet<>();
    private final List<OnDisplayUpdatedNotify> mNotifyList = new CopyOnWriteArrayList<>();

    private DisplayIndexAllocator() {
    }

    public static synchronized DisplayIndexAllocator instance() {
        if (mInstance == null) {
            mInstance = new DisplayIndexAllocator();
        }

        return mInstance;
    }

    /**
     * Returns the lowest free index, or -1 when all are taken.
     */
    public synchronized int allocate() {
        for (int index = 1; index <= kMaxDisplayIndex; index++) {
            if (mAllocatedIndices.add(index)) {
                return index;
            }
        }

        return -1;
    }

    public synchronized void recycle(int index) {
        mAllocatedIndices.remove(index);
    }

    public void addOnDisplayUpdatedNotify(OnDisplayUpdatedNotify notify) {
        mNotifyList.add(notify);
    }

    public void removeOnDisplayUpdatedNotify(OnDisplayUpdatedNotify notify) {
        mNotifyList.remove(notify);
    }

    /**
     * Tells every view that callIndex changed, with the highest index in use (0 when none).
     */
    public void notifyDisplayUpdated(int callIndex) {
        int maxIndex;
        synchronized (this) {
            maxIndex = mAllocatedIndices.isEmpty() ? 0 : mAllocatedIndices.last();
        }

        for (OnDisplayUpdatedNotify notify : mNotifyList) {
            notify.onDisplayChangeUpdated(callIndex, maxIndex);
        }
    }
}
