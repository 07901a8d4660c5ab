package floor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Talkspurt UUIDs seen per sender in floor_key_delivery, to refuse replays within the window.
public final class FloorKeyCache {

    public final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> entries = new ConcurrentHashMap<>();
    public final long windowMs = 60000L;

    /** Drops the sender's entries older than the window. */
    public void touch(long now, String sender) {
        ConcurrentHashMap<String, Long> seen = entries.get(sender);
        if (seen == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = seen.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > windowMs) {
                iterator.remove();
            }
        }
        if (seen.isEmpty()) {
            entries.remove(sender, seen);
        }
    }
}
