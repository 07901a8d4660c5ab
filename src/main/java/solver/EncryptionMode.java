package solver;

/**
 * Maps a 1-based mode code (radio mode, badge choice or encryption plan) to its 0-based index.
 */
public final class EncryptionMode {

    public static int indexOf(int mode) {
        return mode - 1;
    }
}
