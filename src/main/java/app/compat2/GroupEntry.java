/*
 * Mutable holder pairing a contact record with the newest time seen for it.
 */
package app.compat2;

import app.data.ContactRecord;

public final class GroupEntry {
    public ContactRecord item;
    public long lastSeen;
}
