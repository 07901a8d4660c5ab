package app.voice.crypto;

// One parsed UDP voice packet (PacketCodec.parseHeader).
public final class ParsedHeader {

    public final int type;
    /** The sender's 16-digit DNI, zero-padded from the header's 64-bit id. */
    public final String keyId;
    /** The talkgroup id, or -1 for a private call. */
    public final int keyGen;
    public final int seq;
    public final long sentAtMs;
    public final int mode;
    /** The IV. */
    public final byte[] header;
    /** The ciphertext. */
    public final byte[] payload;
    public final String talkspurtUuid;
    public final String fromDni;
    public final String toDni;
    public final String key;
    public final String tgType;

    public ParsedHeader(int type, String keyId, int keyGen, int seq, long sentAtMs, int mode, byte[] header,
            byte[] payload, String talkspurtUuid, String fromDni, String toDni, String key, String tgType) {
        this.type = type;
        this.keyId = keyId;
        this.keyGen = keyGen;
        this.seq = seq;
        this.sentAtMs = sentAtMs;
        this.mode = mode;
        this.header = header;
        this.payload = payload;
        this.talkspurtUuid = talkspurtUuid;
        this.fromDni = fromDni;
        this.toDni = toDni;
        this.key = key;
        this.tgType = tgType;
    }
}
