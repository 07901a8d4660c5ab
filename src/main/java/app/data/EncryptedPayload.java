package app.data;

/**
 * A direct-message envelope: Base64 ciphertext and nonce, the message key wrapped for the
 * recipient, and the same key wrapped for the sender's own copy.
 */
public class EncryptedPayload {
    public final String body;
    public final String nonce;
    public final String wrappedKey;
    public final String selfWrappedKey;

    public EncryptedPayload(String body, String nonce, String wrappedKey, String selfWrappedKey) {
        this.body = body;
        this.nonce = nonce;
        this.wrappedKey = wrappedKey;
        this.selfWrappedKey = selfWrappedKey;
    }
}
