/*
 * Supplies the current and total music play progress to the tracking code.
 */
package com.fenrorio.unity;

public interface ITrackEngineDelegate {
    int getMusicCurrentPlayProgress(long interval);

    int getMusicTotalPlayProgress();
}
