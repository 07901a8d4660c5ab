/*
 * Checked exception with a fixed message, thrown by checkAvailability when a resolution intent was
 * built.
 */
package playservices;

public final class PlayServicesNotAvailableException extends Exception {
    public PlayServicesNotAvailableException() {
        super("Google Play Services not available");
    }
}
