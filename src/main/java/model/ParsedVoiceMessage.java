package model;

// The fields of one voice_data frame that the receive path reads.
public final class ParsedVoiceMessage {

    public int seq;
    public String payload;
    public String iv;
    /** The talkspurt number, -1 when the frame has none. */
    public int index;
    public String mode;
    public String keyField;
    public String srcDni;
    public String talkspurtUuid;
    public String talkspurtSig;
    public String srcPubKey;
    public int talkspurt;
    public boolean hasTalkspurt;
    /** Selects the playback track. */
    public int encoding;
}
