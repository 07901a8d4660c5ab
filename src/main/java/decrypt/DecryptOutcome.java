package decrypt;

// The per-peer decrypt result: status 0 decrypted; 2 not playable now (dropped, or queued until the key is derived).
public final class DecryptOutcome {

    public final int status;
    public final byte[] data;

    public DecryptOutcome(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }
}
