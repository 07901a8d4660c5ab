/*
 * Lazily creates one shared ExecutorSingleton, whose lock field holds either a plain Object or a
 * nested kind-1 instance.
 */
package executor;

import support.EventMessageFactory;

import java.util.concurrent.Executors;

public final class ExecutorSingleton extends EventMessageFactory {

    public final Object lock;

    /**
     * volatile lets the unlocked first null check in getInstance see only a fully built instance.
     */
    public static volatile ExecutorSingleton instance;

    /**
     * Kind 1 uses a plain Object as lock and builds a four-thread pool with WorkerThreadFactory.
     * Any other kind, such as the 0 passed by getInstance, nests one kind-1 instance as its lock,
     * so construction stops after two levels.
     */
    public ExecutorSingleton(int kind) {
        switch (kind) {
            case 1:
                lock = new Object();
                // the created pool is not kept
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                break;
            default:
                lock = new ExecutorSingleton(1);
                break;
        }
    }

    public static ExecutorSingleton getInstance() {
        if (instance == null) {
            synchronized (ExecutorSingleton.class) {
                // The second check, made under the class lock, stops two threads that both saw
                // null from creating two instances.
                if (instance == null) {
                    instance = new ExecutorSingleton(0);
                }
            }
        }

        return instance;
    }
}
