package app.voice.crypto;

/**
 * What PacketCodec.buildPacket decided for one voice frame. a: a plan was made (always true);
 * b: clear the UDP path flag; c: the packet to send over UDP, or null to fall back to TCP;
 * d: why there is no packet; e: a warning to log.
 */
public final class PacketPlan {
    public final boolean a;
    public final boolean b;
    public final byte[] c;
    public final String d;
    public final String e;

    public PacketPlan(boolean a, byte[] c, String d, boolean b, String e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    /** A TCP fallback: no packet, with its reason, the flag choice and an optional warning. */
    public static PacketPlan d(String reason, boolean clearFlag, String warning) {
        return new PacketPlan(true, null, reason, clearFlag, warning);
    }
}
