/*
 * Immutable pair of two booleans, fixed when the object is built.
 */
package app.ui;

public final class FlagPair {
    public final boolean flagOne;
    public final boolean flagTwo;

    public FlagPair(boolean flagOne, boolean flagTwo) {
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }
}
