package app.data;

/**
 * A row of the saved-contacts list: a DNI contact (kind 1) or a group (kind 2).
 */
public class ContactEntry {
    public int kind;
    // The DNI for kind 1, the group id for kind 2.
    public String value;
    public String label;
    // The system id of a group row.
    public String owner;
    public boolean active;
}
