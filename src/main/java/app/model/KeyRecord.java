/*
 * Immutable holder pairing a timestamp and a payload string with a boolean flag and a label; it
 * has no behavior beyond its constructor.
 */
package app.model;

public final class KeyRecord {
    public final long timestamp;
    public final String payload;
    public final boolean flag;
    public final String label;

    public KeyRecord(long timestamp, String payload, boolean flag, String label) {
        this.timestamp = timestamp;
        this.payload = payload;
        this.flag = flag;
        this.label = label;
    }
}
