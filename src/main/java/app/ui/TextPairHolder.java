/*
 * Plain holder of two TextView references with no behavior.
 */
package app.ui;

import android.widget.TextView;

public final class TextPairHolder {
    public TextView firstView;
    public TextView secondView;
}
