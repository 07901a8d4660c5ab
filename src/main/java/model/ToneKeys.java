package model;

/**
 * The tone ids a profile keeps a volume and vibrate setting for.
 */
public final class ToneKeys {
    public static final String[] ALL = {
            "TONE_PTT_RX_BEGIN", "TONE_PTT_INTERRUPT", "TONE_PTT_TX_BEGIN_ENCRYPTED", "TONE_PTT_TX_BEGIN_UNENCRYPTED",
            "TONE_PTT_TX_DENIED", "TONE_SOCKET_DISCONNECT", "TONE_ALERT_RX", "TONE_ALERT_TX_CONFIRM",
            "TONE_ALERT_REMINDER", "TONE_DM_REMINDER", "TONE_PTT_RX_END", "TONE_PTT_TX_END",
            "TONE_SCAN_ON", "TONE_SCAN_OFF", "TONE_DM_RX"};

    private ToneKeys() {
    }
}
