package app.voice;

// How one transmitted frame is protected: mode 1 AES-GCM (group key or the call's session key),
// 3 clear, 4 refused (a private call without its session key).
public final class EncryptionPlan {

    public final int mode;
    public final String keyId;
    public final boolean sendPending;

    public EncryptionPlan(int mode, String keyId, boolean sendPending) {
        this.mode = mode;
        this.keyId = keyId;
        this.sendPending = sendPending;
    }
}
