package app.encryption;

/** Text, colour and blinking of the home screen's security badge. */
public final class EncryptionPlan {
    public final String text;
    public final int color;
    public final boolean blink;

    public EncryptionPlan(String text, int color, boolean blink) {
        this.text = text;
        this.color = color;
        this.blink = blink;
    }
}
