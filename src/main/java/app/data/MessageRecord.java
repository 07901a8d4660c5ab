package app.data;

/**
 * One row of the textmessages table. The fields follow the table's column order.
 */
public class MessageRecord {
    public int id;
    // Talkgroup or affiliate id, or Math.abs(peerDni.hashCode()) for direct messages.
    public int threadId;
    // 0 inbound, 1 outbound.
    public int direction;
    public String body;
    public String iv;
    // Epoch seconds.
    public long timestamp;
    public int readIndicator;
    public String msgType;
    public int priority;
    private String peerAddress = "";
    public String msgId;
    public String keyEnvelope;
    // 0 stored, 1 accepted by the server, 2 delivered.
    public int status;
    public String emailMsgId;

    // The peer_address column is NOT NULL, so null reads as "".
    public String getPeerId() {
        return peerAddress != null ? peerAddress : "";
    }

    public void setPeer(String peerAddress) {
        this.peerAddress = peerAddress;
    }
}
