/*
 * Callbacks an observer registers through addFenroRioObserver: errors with extra info, and service
 * state changes.
 */
package com.fenrorio;

import java.util.Map;

public interface MTBServiceEventHandler {
    void onError(int errCode, String desc, Map<String, String> extInfo);

    /* 0: not initialized, 1: initialized, 3: running */
    void onFenroRioServiceStateChanged(int state);
}
