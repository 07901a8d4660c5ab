package app.ui;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds the views of one settings row.
 */
public final class SettingsRowHolder {

    /**
     * The label TextView displaying the option name.
     */
    public TextView label;

    /**
     * The SeekBar control for the option.
     */
    public SeekBar seekBar;

    /**
     * The CheckBox toggle for the option.
     */
    public CheckBox checkBox;
}
