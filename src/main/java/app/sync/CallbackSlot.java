package app.sync;

/** Holds a single callback; a newly set callback runs at once when the slot is ready. */
public final class CallbackSlot {
    public boolean busy;
    public boolean ready;
    public Callback callback;

    public final void setCallback(Callback cb) {
        synchronized(this) {
            // Loops because wait can wake spuriously; setting is held off until busy clears, and an
            // interrupt gives up without setting.
            while(this.busy) {
                try {
                    this.wait();
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Setting the same callback again does nothing and does not run it a second time.
            if(this.callback == cb) {
                return;
            }
            this.callback = cb;
            // While not ready, the callback is only stored and is not run.
            if(!this.ready) {
                return;
            }
        }
        // The new callback runs outside the lock.
        cb.run();
    }
}
