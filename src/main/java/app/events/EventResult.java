package app.events;

// udp_fallback: how long the UDP path stays disabled.
public final class EventResult {

    public final int durationMs;
    public final int kind;

    public EventResult(int durationMs, int kind) {
        this.durationMs = durationMs;
        this.kind = kind;
    }
}
