/*
 * Holds one of several unrelated payloads, tagged by type. The payload can be a bottom sheet with
 * a state for an accessibility action (0), a wake lock with a hold counter (2), an array of
 * polynomials (3), an alert dialog builder (4), a list (6), or ten ints with a bitmask of set
 * slots (7). The count field is reused per type as the sheet state, the hold count, the polynomial
 * count or the bitmask. Each method casts data to the type it expects, so callers may only use the
 * methods that match the holder's constructor.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dilithium.DilithiumSigner;

import poly.DilithiumPoly;

import java.util.ArrayList;

import net.jalrimex.ptt.core.android.service.SocketService;

public final class MultiTypeHolder implements AccessibilityViewCommand {
    public final int type;

    public final Object data;
    public int count;

    public MultiTypeHolder(int count, int type, Object[] source) {
        super();
        this.type = type;
        this.count = count;
        this.data = source;
    }

    public MultiTypeHolder(Context context) {
        this.type = 4;
        data = new AlertDialog.Builder(context);
    }

    public MultiTypeHolder(ArrayList items) {
        type = 6;
        this.count = 0;
        this.data = items;
    }

    public MultiTypeHolder() {
        type = 7;
        this.data = new int[10];
    }

    public MultiTypeHolder(SocketService service) {
        type = 2;
        // The lock is not reference counted, so one release frees it no matter how many acquires
        // came before; the holds are counted in count instead.
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        data = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "pttclient::AudioWakeLock");
        ((PowerManager.WakeLock)data).setReferenceCounted(false);
    }

    public MultiTypeHolder(DilithiumSigner matrix) {
        type = 3;
        int rows = matrix.dimL;
        data = new DilithiumPoly[count = rows];
        for (int i = 0; i < rows; i++) {
            ((DilithiumPoly[])data)[i] = new DilithiumPoly(matrix);
        }
    }

    public MultiTypeHolder(BottomSheetBehavior behavior, int state) {
        this.type = 0;
        this.data = behavior;
        this.count = state;
    }

    /**
     * Increments the hold count and acquires the lock only when it is not held, with a 30 second
     * timeout. A lock whose timeout has expired is therefore taken again on the next acquire.
     */
    public synchronized void acquire() {
        count++;
        if (!((PowerManager.WakeLock)data).isHeld())
            ((PowerManager.WakeLock)data).acquire(30000L);
    }

    /**
     * Copies all 256 coefficients of each of the first count polynomials into other, which must
     * hold at least as many polynomials of that size.
     */
    public void copyTo(MultiTypeHolder other) {
        int n = count;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 256; j++) {
                ((int[])((DilithiumPoly[])other.data)[i].coeffs)[j] =
                        ((int[])((DilithiumPoly[])data)[i].coeffs)[j];
            }
        }
    }

    public AlertDialog create() {
        return ((AlertDialog.Builder) data).create();
    }

    public int getFlaggedValue() {
        // Bit 7 of count is set only by set(7, ...). Example: after set(7, 42), count has 0x80 and
        // 42 is returned; otherwise the result is 65535.
        if ((count & 0x80) != 0) {
            return ((int[]) data)[7];
        }
        else {
            return 65535;
        }
    }

    /**
     * Runs ntt in place on each of the first count polynomials.
     */
    public void transformAll() {
        for (int i = 0; i < count; i++)
            ((DilithiumPoly[])data)[i].ntt();
    }

    @Override
    public boolean perform(View v, AccessibilityViewCommand.CommandArguments arguments) {
        ((BottomSheetBehavior)data).setState(count);
        return true;
    }

    public synchronized void release() {
        // Example: after two acquires count is 2; one release leaves 1 and the lock untouched, and
        // the second brings it to 0 and releases the lock. Count never drops below 0.
        if (count > 0) count--;
        if (count == 0 && ((PowerManager.WakeLock) data).isHeld()) {
            try {
                ((PowerManager.WakeLock) data).release();
            } catch (RuntimeException e) {
                // the lock may already have been released
            }
        }
    }

    public synchronized void forceRelease() {
        // Drops every outstanding hold at once and frees the lock if it is held, whatever count
        // was.
        count = 0;
        if (((PowerManager.WakeLock) data).isHeld()) {
            try {
                ((PowerManager.WakeLock) data).release();
            } catch (RuntimeException e) {
                // the lock may already have been released
            }
        }
    }

    public void set(int index, int value) {
        // Indexes outside the array are ignored silently; a valid index records its bit in count,
        // so set(3, v) sets 0x8.
        if (index < 0 || index >= ((int[]) data).length) {
        } else {
            count |= (1 << index);
            ((int[]) data)[index] = value;
        }
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        ((AlertDialog.Builder) data).setPositiveButton(text, listener);
    }

    @Override
    public String toString() {
        switch (type) {
            case 3:
                // Only the polynomial holder has a custom form: each entry is labelled with its
                // index, entries are separated by a comma and newline, and the whole is wrapped in
                // brackets. Other types fall back to Object.toString.
                String result = "\n[";
                int n = count;
                for (int i = 0; i < n; i++) {
                    DilithiumPoly t = ((DilithiumPoly[])data)[i];
                    result += "Inner Matrix " + i + " " + t.toString();
                    if (i != n - 1)
                        result = result.concat(",\n");
                }
                return result.concat("]");
            default:
                return super.toString();
        }
    }
}
