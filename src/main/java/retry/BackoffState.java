package retry;

import config.BackoffPolicy;

import java.util.concurrent.atomic.AtomicLong;

// The reconnect loop's current delay under its policy.
public final class BackoffState {

    public final BackoffPolicy policy;
    public final AtomicLong currentDelay;

    public BackoffState(BackoffPolicy policy) {
        this.policy = policy;
        this.currentDelay = new AtomicLong(policy.initialDelayMs);
    }
}
