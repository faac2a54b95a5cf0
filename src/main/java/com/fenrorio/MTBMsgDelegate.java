package com.fenrorio;

/**
 * IPC between the process that runs Unity and the one that drives it. Type 0 carries Unity's
 * events, type 1 carries calls into Unity.
 */
public final class MTBMsgDelegate {
    private MTBMsgDelegate() {
    }

    public interface MTBSender {
        String sendMsgSync(int type, int msgId, String msg);

        void sendMsgAsync(int type, int msgId, String msg);
    }

    public interface MTBReceiver {
        String onRecvMsgSync(int type, int msgId, String msg);

        void onRecvMsgAsync(int type, int msgId, String msg);
    }
}
