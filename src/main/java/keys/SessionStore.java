package keys;

import queue.QueuedFrame;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

// Per-speaker state of the private-call receive path, keyed by the speaker's srcUUID/DNI.
public final class SessionStore {

    /** srcUUID -> {pqKey} or {password, salt}. */
    public JSONObject sessionKeys = new JSONObject();
    /** srcUUID -> whether the last key derivation failed. */
    public final ConcurrentHashMap<String, Boolean> failedFlags = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> handshakes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> talkspurts = new ConcurrentHashMap<>();
    /** srcUUID -> frames that arrived before the session key (QueuedFrame). */
    public final ConcurrentHashMap<String, Object> queuedFrames = new ConcurrentHashMap<>();
    /** srcUUID -> AES key derived from the session key. */
    public final ConcurrentHashMap<String, Object> secretKeys = new ConcurrentHashMap<>();
    /** srcUUID -> encrypted frames waiting for the key derivation (JSONObject). */
    public final ConcurrentHashMap<String, Object> pendingQueues = new ConcurrentHashMap<>();
}
