package app.pas;

/**
 * Settings of the PAS attestation step. The timeout stays 0 (unset) until a PAS server is
 * configured.
 */
public final class PasConfig {
    public static int timeoutSec;

    private PasConfig() {
    }
}
