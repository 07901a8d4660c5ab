/*
 * A single no-argument action, the type that CallbackSlot stores and runs.
 */
package app.sync;

public interface Callback {
    void run();
}
