package app.ui;

import android.widget.SeekBar;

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
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0:
                break;
            default:
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0:
                break;
            default:
                break;
        }
    }
}
