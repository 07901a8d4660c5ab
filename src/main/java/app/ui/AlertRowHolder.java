/*
 * Plain holder of three TextView references with no behavior.
 */
package app.ui;

import android.widget.TextView;

public final class AlertRowHolder {
    public TextView firstView;
    public TextView secondView;
    public TextView thirdView;
}
