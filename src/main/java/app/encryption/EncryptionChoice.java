package app.encryption;

/** The home screen's security badge choice: mode 1-3 pick a fixed text, 4 shows label. */
public final class EncryptionChoice {
    public final int mode;
    public final String label;
    public final boolean highlight;
    public final boolean matched;
    public final boolean blink;

    public EncryptionChoice(int mode, String label, boolean highlight, boolean matched, boolean blink) {
        this.mode = mode;
        this.label = label;
        this.highlight = highlight;
        this.matched = matched;
        this.blink = blink;
    }
}
