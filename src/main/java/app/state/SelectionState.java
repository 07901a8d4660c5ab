package app.state;

/**
 * The choice of a single-choice dialog: the chosen row, and the row still waiting for a choice
 * (-1 when none).
 */
public final class SelectionState {
    public int selectedIndex;
    public int pendingIndex = -1;
}
