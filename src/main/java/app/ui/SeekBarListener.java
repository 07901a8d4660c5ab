package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;

/**
 * Seek bar listener that stores the progress in an array (type 0) or updates a SeekBarPreference.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Listener type (0 = direct, otherwise preference).
     */
    public final int kind;

    /**
     * Progress array for the direct variant, or the preference instance.
     */
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onSeekStart(SeekBar seekBar) {
    }

    private void onSeekEnd(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // For kind 0 the target is an int array; only user moves are stored, in its first slot,
        // and a null array ignores them.
        switch (kind) {
            case 0:
                if (fromTouch) {
                    int[] data = (int[]) target;
                    if (data != null) {
                        data[0] = progress;
                    }
                }
                break;
            default: {
                SeekBarPreference pref = (SeekBarPreference) target;
                // For the preference variant, a user move commits at once only when X is set or S
                // is false. Otherwise only the text of U is updated, and the value is committed
                // when tracking stops.
                if (fromTouch && (pref.X || !pref.S)) {
                    // The same offset P is used for committing and for display, so the shown text
                    // matches the value that gets committed.
                    int newValue = pref.P + seekBar.getProgress();
                    if (newValue != pref.O) {
                        pref.x(newValue, false);
                    }
                } else {
                    int displayVal = progress + pref.P;
                    TextView label = pref.U;
                    if (label != null) {
                        label.setText(String.valueOf(displayVal));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0:
                break;
            default:
                SeekBarPreference pref = (SeekBarPreference) target;
                // S stays true between the start and the stop of a drag; onStopTrackingTouch
                // clears it.
                pref.S = true;
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0:
                break;
            default: {
                SeekBarPreference pref = (SeekBarPreference) target;
                pref.S = false;
                // Commits the final position when a drag ends, covering moves that were not
                // committed during the drag.
                if (seekBar.getProgress() + pref.P != pref.O) {
                    int newValue = seekBar.getProgress() + pref.P;
                    if (newValue != pref.O) {
                        pref.x(newValue, false);
                    }
                }
                break;
            }
        }
    }
}
