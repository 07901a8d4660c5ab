/*
 * Observer that writes each received value into the held TextView, cast to String. Kind 0 and
 * every other kind run the same code, so kind does not change the result, and a non-String value
 * throws ClassCastException.
 */
package app.ui.gallery;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/**
 * Shows each observed string in a TextView.
 */
public final class TextViewObserver implements Observer {
    public final int kind;
    public final TextView view;
    public TextViewObserver(TextView view, int kind) {
        this.kind = kind;
        this.view = view;
    }
    @Override
    public final void onChanged(Object t) {
        switch (kind) {
        case 0: {
            String s = (String)t;
            view.setText(s);
            }
            break;

        default: {
            String s = (String)t;
            view.setText(s);
            }
        }
    }
}
