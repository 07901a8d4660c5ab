/*
 * Single-method callback; implementers run their action when perform is called.
 */
package app.ui;

public interface ActionCallback {
    void perform();
}
