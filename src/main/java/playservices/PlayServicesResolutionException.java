/*
 * Checked exception without a message, thrown by checkAvailability when no resolution intent could
 * be built.
 */
package playservices;

public final class PlayServicesResolutionException extends Exception {
    public PlayServicesResolutionException() {
    }
}
