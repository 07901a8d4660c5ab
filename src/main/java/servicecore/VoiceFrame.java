/*
 * Holds one received voice frame as final fields: the parsed message it came from, its route with
 * the keys naming route and speaker, the talkspurt index and sequence number, a mode string, the
 * payload and iv bytes and a key field. The constructor stores every argument as given.
 */
package servicecore;

import model.Route;

import model.ParsedVoiceMessage;

// A received frame after parsing: its route, speaker and decoded payload and iv.
public final class VoiceFrame {

    public final ParsedVoiceMessage parsed;
    public final Route route;
    public final String routeKey;
    public final String peerKey;
    public final int talkspurtIndex;
    public final int seq;
    public final String mode;
    public final byte[] payload;
    public final byte[] iv;
    public final String keyField;

    public VoiceFrame(ParsedVoiceMessage parsed, Route route, String routeKey, String peerKey, int talkspurtIndex,
            int seq, String mode, byte[] payload, byte[] iv, String keyField) {
        this.parsed = parsed;
        this.route = route;
        this.routeKey = routeKey;
        this.peerKey = peerKey;
        this.talkspurtIndex = talkspurtIndex;
        this.seq = seq;
        this.mode = mode;
        // The arrays are kept by reference, so a caller that changes them afterwards changes this
        // frame as well.
        this.payload = payload;
        this.iv = iv;
        this.keyField = keyField;
    }
}
