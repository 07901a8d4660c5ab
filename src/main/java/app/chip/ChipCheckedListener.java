/*
 * Routes a CompoundButton's checked change to a target chosen by kind. Kind 1 writes 1 or 0 into
 * slot 1 of an int array. Kinds 2 and 3 go to a CheckBoxPreference or a SwitchPreference, and
 * every other kind, 0 included, goes to a SwitchPreferenceCompat. Each preference target passes
 * through setCheckedIfAccepted, so the preference's change listener is asked before its value
 * changes.
 */
package app.chip;

import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

public final class ChipCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public ChipCheckedListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch(kind) {
            case 1:
                // A null array is skipped. A non-null array needs a length of at least 2, or the
                // write throws ArrayIndexOutOfBoundsException; for example, checking the button
                // stores flags[1] = 1.
                int[] flags = (int[])this.target;
                if(flags != null) {
                    flags[1] = isChecked ? 1 : 0;
                    break;
                }

                break;
            case 2:
                setCheckedIfAccepted((CheckBoxPreference)this.target, compoundButton, isChecked);
                break;
            case 3:
                setCheckedIfAccepted((SwitchPreference)this.target, compoundButton, isChecked);
                break;
            default:
                setCheckedIfAccepted((SwitchPreferenceCompat)this.target, compoundButton, isChecked);
                break;
        }
    }

    // A change the preference's listener refuses puts the button back.
    private static void setCheckedIfAccepted(TwoStatePreference preference, CompoundButton compoundButton, boolean isChecked) {
        // Putting the button back through setChecked can call this listener again with the
        // reverted value, which goes through the same check.
        if(!preference.callChangeListener(isChecked)) {
            compoundButton.setChecked(!isChecked);
            return;
        }
        // Only a change the listener accepted reaches the preference, so its stored value never
        // moves past what the listener allowed.
        preference.setChecked(isChecked);
    }
}
