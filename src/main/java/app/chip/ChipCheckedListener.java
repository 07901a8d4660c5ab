package app.chip;

import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.chip.ChipGroup;

/**
 * Behaviour depends on kind: 0 ChipGroup, 1 int array, 2 CheckBoxPreference, 3 SwitchPreference,
 * any other SwitchPreferenceCompat.
 */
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
            case 0:
                ChipGroup chipGroup = (ChipGroup)this.target;
                // Nothing is done while n is set.
                if(!chipGroup.n) {
                    // The else branch runs only when no chip is checked and j is set.
                    if(!chipGroup.getCheckedChipIds().isEmpty() || !chipGroup.j) {
                        int id = compoundButton.getId();
                        if(isChecked) {
                            int previousId = chipGroup.m;
                            // m of -1 means no previous id; a different previous id goes to c with
                            // false only when i is set.
                            if(previousId != -1 && previousId != id && chipGroup.i) {
                                chipGroup.c(previousId, false);
                            }
                            ChipGroup.a(chipGroup, id);
                        } else if(chipGroup.m == id) {
                            ChipGroup.a(chipGroup, -1);
                        }
                    } else {
                        chipGroup.c(compoundButton.getId(), true);
                        chipGroup.m = compoundButton.getId();
                    }
                }

                break;
            case 1:
                int[] flags = (int[])this.target;
                // Writes 1 or 0 into slot 1; a null array is ignored.
                if(flags != null) {
                    flags[1] = isChecked ? 1 : 0;
                    break;
                }

                break;
            case 2:
                ((CheckBoxPreference)this.target).x(isChecked);
                break;
            case 3:
                ((SwitchPreference)this.target).x(isChecked);
                break;
            default:
                ((SwitchPreferenceCompat)this.target).x(isChecked);
                break;
        }
    }
}
