/*
 * Builds a sorted roster of private-id rows and group rows from talkgroup records and call-log
 * entries. Both sources feed one map keyed "d:" plus digits or "g:" plus group id, whose
 * GroupEntry values keep the newest timestamp. buildList runs a talkgroup pass, then a call-log
 * pass, then turns each map entry into a RosterBuilder row with a display label. updateLatest is
 * the helper both passes share for creating entries and raising their times.
 */
package app.compat2;

import app.store.ActivityLogEntry;
import app.data.ContactRecord;
import app.sort.ContactComparator;
import app.util2.AppUtils;
import app.dni.DniUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RosterBuilder {
    public final boolean isPrivate;
    public final int groupIndex;
    public final long lastSeen;
    public final String label;
    public final String id;
    public final ContactRecord owner;

    public RosterBuilder(boolean isPrivate, String id, int groupIndex, ContactRecord owner, long lastSeen, String label) {
        this.isPrivate = isPrivate;
        this.id = id;
        this.groupIndex = groupIndex;
        this.owner = owner;
        this.lastSeen = lastSeen;
        // A null label is stored as an empty string, so this field is never null.
        this.label = label != null ? label : "";
    }

    /**
     * A missing key gets a new GroupEntry with null item and lastSeen 0, so a time of 0 or below
     * leaves it at 0. The stored time only rises: with 500 stored, a time of 300 keeps 500.
     */
    public static void updateLatest(HashMap latest, String key, long time) {
        GroupEntry entry = (GroupEntry) latest.get(key);
        if (entry == null) {
            entry = new GroupEntry();
            latest.put(key, entry);
        }
        if (time > entry.lastSeen) {
            entry.lastSeen = time;
        }
    }

    /**
     * Merges talkgroups and call logs into one list keyed by private id ("d:") or group ("g:"),
     * keeping the latest time for each and skipping the excluded group and the owner's own id.
     */
    public static ArrayList buildList(PttDatabase talkgroupDb, PttDatabase callLogDb, int excludeGroup, String ownerAlias) {
        String excludeStr = String.valueOf(excludeGroup);
        // With a null alias ownerNorm is empty, its length is not 16, and the owner-skip checks
        // below never match.
        String ownerNorm = ownerAlias != null ? AppUtils.extractDigits(ownerAlias) : "";
        HashMap latest = new HashMap();

        for (ContactRecord rec : (ArrayList<ContactRecord>) talkgroupDb.getTalkgroups()) {
            if (rec == null) continue;
            int gid = rec.id;
            // Negative ids and the excluded group produce no row from this pass.
            if (gid < 0 || gid == excludeGroup) continue;
            long lastSeen = rec.timestamp;
            String label = rec.label != null ? rec.label : "";
            String digits = AppUtils.extractDigits(label);

            // A label whose digits form a valid 16-digit DNI makes this record a private entry;
            // only its time is kept, and the continue stops it also becoming a "g:" entry.
            if (digits.length() == 16 && DniUtils.isValidDni(digits)) {
                if (ownerNorm.length() != 16 || !digits.equals(ownerNorm)) {
                    updateLatest(latest, "d:" + digits, lastSeen);
                }
                continue;
            }

            String key = "g:" + gid;
            GroupEntry entry = (GroupEntry) latest.get(key);
            if (entry == null) {
                entry = new GroupEntry();
                latest.put(key, entry);
            }
            // When two records share an id, the later one replaces item while lastSeen keeps the
            // larger time.
            entry.item = rec;
            if (lastSeen > entry.lastSeen) entry.lastSeen = lastSeen;
        }

        for (ActivityLogEntry log : (ArrayList<ActivityLogEntry>) callLogDb.getCallLogs()) {
            if (log == null) continue;
            String dev = AppUtils.getDeviceIdentifier(log, excludeStr);
            if (dev == null || dev.length() == 0) continue;

            // In this pass length 16 alone marks a private id; any other identifier must parse as
            // a group number or the entry is dropped.
            if (dev.length() == 16) {
                if (ownerNorm.length() == 16 && dev.equals(ownerNorm)) continue;
                updateLatest(latest, "d:" + dev, log.epochTime);
            } else {
                try {
                    // Group entries created only from call logs have a null item; the final loop
                    // fills it from findTalkgroup.
                    int id = Integer.parseInt(dev);
                    if (id != excludeGroup && id >= 0) {
                        updateLatest(latest, "g:" + id, log.epochTime);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        ArrayList result = new ArrayList();
        for (Map.Entry mapEntry : (Set<Map.Entry>) latest.entrySet()) {
            String key = (String) mapEntry.getKey();
            GroupEntry entry = (GroupEntry) mapEntry.getValue();
            if (entry == null) continue;

            if (key.startsWith("d:")) {
                String digits = key.substring(2);
                // A "d:" key with other than 16 digits makes no row.
                if (digits.length() != 16) continue;
                // Private rows use the formatted id plus " - Private", with groupIndex 0 and no
                // owner record.
                String label = AppUtils.formatUuid(digits) + " - Private";
                result.add(new RosterBuilder(true, digits, 0, null, entry.lastSeen, label));
            } else if (key.startsWith("g:")) {
                int gid;
                try {
                    gid = Integer.parseInt(key.substring(2));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                ContactRecord rec = entry.item;
                // A record from the talkgroup pass takes isScan from the database copy, changing
                // the record getTalkgroups returned; with no record from that pass, the database
                // copy is used.
                ContactRecord found = talkgroupDb.findTalkgroup(gid);
                if (found != null) {
                    if (rec != null) {
                        rec.isScan = found.isScan;
                    } else {
                        rec = found;
                    }
                }
                String name = (rec != null && rec.label != null) ? rec.label : "";
                // Group 7 named "Ops" gives "0007 - Ops", and with no name "0007 - Group"; %04d
                // pads to at least four digits, so 12345 stays "12345".
                String label = String.format("%04d", gid) + " - " + (name.length() > 0 ? name : "Group");
                result.add(new RosterBuilder(false, "", gid, rec, entry.lastSeen, label));
            }
        }
        // HashMap iteration order is arbitrary, so this sort alone fixes the order of the returned
        // rows.
        Collections.sort(result, new ContactComparator(1));
        return result;
    }
}
