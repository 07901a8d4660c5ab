package app.sort;

import app.compat2.RosterBuilder;
import app.data.ContactEntry;

import java.util.Comparator;

/**
 * Mode 1 orders roster rows (RosterBuilder) newest first. The other modes order saved contacts
 * (ContactEntry): DNI contacts before groups, then by shown name ignoring case, then by value.
 */
public final class ContactComparator implements Comparator<Object> {
    public final int mode;

    public ContactComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        if (mode == 1) {
            return Long.compare(((RosterBuilder) b).lastSeen, ((RosterBuilder) a).lastSeen);
        }
        ContactEntry x = (ContactEntry) a;
        ContactEntry y = (ContactEntry) b;
        if (x.kind != y.kind) {
            return Integer.compare(x.kind, y.kind);
        }
        int byName = shownName(x).compareToIgnoreCase(shownName(y));
        if (byName != 0) {
            return byName;
        }
        return String.valueOf(x.value).compareTo(String.valueOf(y.value));
    }

    private static String shownName(ContactEntry entry) {
        if (entry.label != null && entry.label.length() > 0) {
            return entry.label;
        }
        return entry.value != null ? entry.value : "";
    }
}
