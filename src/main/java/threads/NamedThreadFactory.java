/*
 * Gives each thread the service's executor asks for a name built from a fixed prefix and the kind
 * number.
 */
package threads;

import java.util.concurrent.ThreadFactory;

// Names the service's executor thread.
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Kind 3, for example, gives "ptt-service-3"; all other thread settings stay at Thread's
        // defaults.
        return new Thread(runnable, "ptt-service-" + kind);
    }
}
