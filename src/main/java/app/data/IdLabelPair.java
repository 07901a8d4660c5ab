/*
 * Immutable pair of an int code and a string label; the constructor takes the label first.
 */
package app.data;

public final class IdLabelPair {
    public final int code;
    public final String label;

    public IdLabelPair(String str, int i) {
        this.code = i;
        this.label = str;
    }
}
