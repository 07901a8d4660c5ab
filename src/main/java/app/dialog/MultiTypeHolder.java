package app.dialog;

import app.ui.FallbackUriHolder;

import app.view.ViewInsets;

import app.accessibility.ViewCommand;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.support.AlertParams;
import app.support.AppAlertDialog;
import app.support.CheckedItemAdapter;
import app.support.DialogController;
import app.support.ItemClickListener;
import app.support.MultiChoiceAdapter;
import app.support.MultiChoiceClickListener;

import app.menu.MenuKeyListener;

import app.crypto.DilithiumSigner;

import app.strings.Strings;

import java.util.ArrayList;

import net.jalrimex.ptt.core.android.service.SocketService;

/**
 * The constructor picks the role, recorded in type, and data and count change meaning with it.
 * Type 0 holds a sheet and a state. Type 2 holds a wake lock and a hold count. Type 3 holds
 * FallbackUriHolders and their number. Type 4 holds AlertParams and a theme. Type 5 holds
 * ViewInsets. Type 6 holds a list. Type 7 holds int[10] with a bit mask of set slots. A method
 * used with the wrong role throws ClassCastException.
 */
public final class MultiTypeHolder implements ViewCommand {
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
        // create() builds the dialog with count, the theme resolved once from 0. The context
        // wrapper uses a second resolution of that value.
        int style = AppAlertDialog.resolveDialogTheme(context, 0);
        data = new AlertParams(new ContextThemeWrapper(context, AppAlertDialog.resolveDialogTheme(context, style)));
        this.count = style;
    }

    public MultiTypeHolder(ArrayList items) {
        type = 6;
        this.count = 0;
        this.data = items;
    }

    public MultiTypeHolder(ViewInsets domain, ViewInsets other) {
        type = 5;
        this.count = 62;
        data = new ViewInsets[]{domain, other};
    }

    public MultiTypeHolder(int count, ViewInsets p) {
        this.type = 5;
        this.count = count;
        this.data = new ViewInsets[]{p};
    }

    public MultiTypeHolder() {
        type = 7;
        // count starts at 0, meaning no slot has been set yet.
        this.data = new int[10];
    }

    public MultiTypeHolder(SocketService service) {
        type = 2;
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // With reference counting off, one release() frees the lock however many times it was
        // acquired, so the hold count lives in count instead.
        data = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "pttclient::AudioWakeLock");
        ((PowerManager.WakeLock)data).setReferenceCounted(false);
    }

    public MultiTypeHolder(DilithiumSigner matrix) {
        type = 3;
        int rows = matrix.rows;
        // count becomes the row count, so a matrix with 0 rows gives an empty array and no
        // holders.
        data = new FallbackUriHolder[count = rows];
        for (int i = 0; i < rows; i++) {
            ((FallbackUriHolder[])data)[i] = new FallbackUriHolder(matrix);
        }
    }

    public MultiTypeHolder(BottomSheetBehavior behavior, int state) {
        this.type = 0;
        this.data = behavior;
        this.count = state;
    }

    /**
     * Each call raises count. The lock is acquired only when not already held, with a 30000 ms
     * timeout, so it lapses on its own if release is never called. While it is held, further calls
     * only raise count.
     */
    public synchronized void acquire() {
        count++;
        if (!((PowerManager.WakeLock)data).isHeld())
            ((PowerManager.WakeLock)data).acquire(30000L);
    }

    /**
     * Copies 256 ints per holder for the first count holders. other must have at least that many
     * holders, each with a count array of 256 or more entries.
     */
    public void copyTo(MultiTypeHolder other) {
        int n = count;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 256; j++) {
                ((int[])((FallbackUriHolder[])other.data)[i].count)[j] =
                        ((int[])((FallbackUriHolder[])data)[i].count)[j];
            }
        }
    }

    /**
     * Applies only the params that were set. The dialog is always cancelable and cancels on an
     * outside touch, and its cancel and dismiss listeners are cleared.
     */
    public AppAlertDialog create() {
        AlertParams alertParams = (AlertParams) data;
        int theme = count;
        AppAlertDialog dialog = new AppAlertDialog(alertParams.context, theme);
        DialogController alert = dialog.controller;
        View customView = alertParams.customTitleView;
        // A custom title view replaces both the title text and the icon. Neither is applied when
        // it is set.
        if (customView != null) {
            alert.customTitleView = customView;
        } else {
            TextView mTitleView;
            CharSequence title = alertParams.title;
            if (title != null) {
                alert.title = title;
                if ((mTitleView = alert.titleView) != null) {
                    mTitleView.setText(title);
                }
            }
            Drawable icon = alertParams.icon;
            if (icon != null) {
                alert.icon = icon;
                ImageView mIconView = alert.iconView;
                if (mIconView != null) {
                    mIconView.setVisibility(View.VISIBLE);
                    alert.iconView.setImageDrawable(icon);
                }
            }
        }

        CharSequence message = alertParams.message;
        if (message != null) {
            alert.message = message;
            TextView mMessageView = alert.messageView;
            if (mMessageView != null) {
                mMessageView.setText(message);
            }
        }

        CharSequence positiveButtonText = alertParams.positiveButtonText;
        if (positiveButtonText != null) {
            alert.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, alertParams.positiveButtonListener);
        }

        CharSequence negativeButtonText = alertParams.negativeButtonText;
        if (negativeButtonText != null) {
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, alertParams.negativeButtonListener);
        }

        // A list is built when items or an adapter is given. Multi-choice uses items only and
        // ignores any adapter. Otherwise a supplied adapter wins over items.
        if ((alertParams.items != null || alertParams.adapter != null)) {
            AlertController$RecycleListView listView =
                    (AlertController$RecycleListView) alertParams.inflater.inflate(alert.listLayout, null);
            final ListAdapter listAdapter;

            if (alertParams.isMultiChoice) {
                CharSequence[] items = alertParams.items;
                listAdapter = new MultiChoiceAdapter(alertParams, alertParams.context, alert.multiChoiceItemLayout, items, listView);
            } else {
                int layout = alertParams.isSingleChoice ? alert.singleChoiceItemLayout : alert.listItemLayout;
                ListAdapter adapter = alertParams.adapter;
                if (adapter != null) {
                    listAdapter = alertParams.adapter;
                } else {
                    CharSequence[] items = alertParams.items;
                    listAdapter = new CheckedItemAdapter(alertParams.context, layout, items);
                }
            }
            alert.adapter = listAdapter;
            alert.checkedItem = alertParams.checkedItem;
            // onClickListener takes precedence, and only one item click listener is ever
            // installed.
            if (alertParams.onClickListener != null) {
                listView.setOnItemClickListener(new ItemClickListener(alertParams, alert));
            } else if (alertParams.onCheckboxClickListener != null) {
                listView.setOnItemClickListener(new MultiChoiceClickListener(alertParams, listView, alert));
            }
            if (alertParams.isSingleChoice) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            } else if (alertParams.isMultiChoice) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            }
            alert.listView = listView;
        }

        View view = alertParams.view;
        if (view != null) {
            alert.view = view;
            alert.viewSpacingSpecified = false;
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        MenuKeyListener keyListener = alertParams.onKeyListener;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    public int getFlaggedValue() {
        // Bit 7 of count records that slot 7 was set. For example, after set(7, 42) this returns
        // 42, and before any such call it returns 65535.
        if ((count & 0x80) != 0) {
            return ((int[]) data)[7];
        }
        else {
            return 65535;
        }
    }

    public void transformAll() {
        for (int i = 0; i < count; i++)
            ((FallbackUriHolder[])data)[i].transform();
    }

    @Override
    public boolean perform(View v) {
        ((BottomSheetBehavior)data).A(count);
        return true;
    }

    public synchronized void release() {
        // count never drops below 0. The lock is released only when the last holder lets go.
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
        // Drops every outstanding hold at once, whatever count was.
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
        // An index outside 0..9 for the 10-slot array is ignored. A valid index sets its bit in
        // count, so set(3, v) ORs in 8.
        if (index < 0 || index >= ((int[]) data).length) {
        } else {
            count |= (1 << index);
            ((int[]) data)[index] = value;
        }
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        AlertParams alertParams = (AlertParams) data;
        alertParams.positiveButtonText = text;
        alertParams.positiveButtonListener = listener;
    }

    @Override
    public String toString() {
        switch (type) {
            // Only type 3 has a custom form. It starts with a newline and '[', separates entries
            // with ",\n", and ends with ']'.
            case 3:
                String result = "\n[";
                int n = count;
                for (int i = 0; i < n; i++) {
                    FallbackUriHolder t = ((FallbackUriHolder[])data)[i];
                    result += "Inner Matrix " + i + " " + t.toString();
                    if (i != n - 1)
                        result = Strings.concat(result, ",\n");
                }
                return Strings.concat(result, "]");
            default:
                return super.toString();
        }
    }
}
