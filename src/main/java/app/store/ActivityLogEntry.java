package app.store;

/**
 * One row of the call_log table.
 */
public class ActivityLogEntry {
    public int id;
    // 0 received, 1 transmitted.
    public int direction;
    public int sourceTg;
    public int number;
    // Epoch seconds.
    public long epochTime;
    public String callType;
    public String text = "";
    public String targetPeer = "";

    public ActivityLogEntry() {
    }

    public ActivityLogEntry(int id, int direction, int sourceTg, int targetTg, long epochTime, String callType, String sourcePeer, String targetPeer) {
        this.id = id;
        this.direction = direction;
        this.sourceTg = sourceTg;
        this.number = targetTg;
        this.epochTime = epochTime;
        this.callType = callType;
        this.text = sourcePeer;
        this.targetPeer = targetPeer;
    }

    /**
     * A session event such as "JOIN" or "LEAVE" on a talkgroup. The id comes from the clock, as
     * for transmit entries, because inserting replaces any row with the same id.
     */
    public ActivityLogEntry(long epochTime, String callType, int targetTg) {
        this((int) (System.currentTimeMillis() & 2147483647L), 0, 0, targetTg, epochTime, callType, "", "");
    }

    // The target_peer column is NOT NULL, so null reads as "".
    public String getValue() {
        return targetPeer != null ? targetPeer : "";
    }
}
