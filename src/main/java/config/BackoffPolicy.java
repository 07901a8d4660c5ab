package config;

// Reconnect backoff: the first delay, the growth factor and the cap.
public final class BackoffPolicy {

    public static final BackoffPolicy SYSTEM = new BackoffPolicy(1000L, 2.0d, 30000L);

    public final long initialDelayMs;
    public final double multiplier;
    public final long maxDelayMs;

    public BackoffPolicy(long initialDelayMs, double multiplier, long maxDelayMs) {
        this.initialDelayMs = initialDelayMs;
        this.multiplier = multiplier;
        this.maxDelayMs = maxDelayMs;
    }
}
