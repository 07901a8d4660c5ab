package app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import com.google.android.material.internal.NavigationMenuItemView;

import java.util.ArrayList;

import app.action.ClickAction;
import app.alert.AlertParams;
import app.alert.ButtonHandler;
import app.camera.CameraController;
import app.dialog.MultiTypeHolder;
import app.menu.MenuItem2;
import app.nav.NavMenuAdapter;
import app.nav.NavMenuPresenter;
import app.textfield.DropdownIconDelegate;
import app.textfield.PasswordWatcherHolder;
import app.textfield.WatcherHolderA;
import app.toolbar.ExpandedItemPresenter;
import net.jalrimex.android.pttclient.ContactPickerActivity;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.NewConversationActivity;
import net.jalrimex.android.pttclient.OptionsActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.R;
import net.jalrimex.android.pttclient.SettingsActivity;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;

/**
 * One listener serves many buttons. The kind picks the branch, and the target must be of the type
 * that branch casts to, or the click throws ClassCastException. Any kind outside 0 to 16 is
 * handled as a Toolbar.
 */
public final class ClickDispatcher2 implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public ClickDispatcher2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ArrayList<String> chosen = new ArrayList<>();
                RecipientDialogListener l = (RecipientDialogListener) target;
                // Indices come from selectedItems. A position missing from checkedItems counts as
                // unchecked.
                for (int i = 0; i < l.selectedItems.size(); i++) {
                    if (l.checkedItems.get(i, false)) chosen.add((String) l.selectedItems.get(i));
                }
                // Returning before dismiss keeps the dialog open, so the user can fix an empty
                // selection.
                if (chosen.isEmpty()) {
                    Toast.makeText(l.activity, "Select at least one recipient", Toast.LENGTH_SHORT).show();
                    return;
                }
                l.dialog.dismiss();
                // KeyShareBatchTask blocks on each recipient in turn, so it runs on its own thread
                // and not the UI thread.
                new Thread(
                        new KeyShareBatchTask(
                                l.activity, l.application, l.activity.database, l.activity.keyInventory, chosen, l.callback),
                        "key-share-batch"
                ).start();

                return;
            }
            case 1: {
                KeyInventoryActivity a = (KeyInventoryActivity) target;
                View dialogView = a.getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                EditText labelInput = (EditText) dialogView.findViewById(R.id.et);
                labelInput.setHint("Label (optional)");
                labelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // The label may be left empty. Cancel has no listener, so it only closes the
                // dialog.
                new AlertDialog.Builder(a)
                        .setTitle("Generate key")
                        .setView(dialogView)
                        .setPositiveButton("OK", new DialogClickHandler(a, labelInput, 0))
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            case 2: {
                MessageListActivity a = (MessageListActivity) target;
                a.startActivity(new Intent(a, ContactPickerActivity.class));
                return;
            }
            case 3: {
                ((NewConversationActivity) target).submit();
                return;
            }
            case 4: {
                OptionsActivity a = (OptionsActivity) target;
                Application app = a.getApplication();
                a.startActivity(new Intent(app, SettingsActivity.class));
                return;
            }
            case 5: {
                ProfileListActivity a = (ProfileListActivity) target;
                EditText input = new EditText(a);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint("Profile name");
                MultiTypeHolder builder = new MultiTypeHolder(a);
                AlertParams params = (AlertParams) builder.params;
                params.title = "New Profile";
                params.view = input;
                builder.setPositiveButton("Create", new DialogClickHandler(a, input, 3));
                params.negativeButtonText = "Cancel";
                params.negativeButtonListener = null;
                builder.createDialog().show();
                return;
            }
            case 6: {
                // The scanner can be null, for example before it is set up. The click is then
                // ignored.
                CameraController sc2 = ((ScannerFragment) target).scanner;
                if (sc2 != null) {
                    sc2.handleClick();
                }
                return;
            }
            case 7: {
                HomeFragment f = (HomeFragment) target;
                // Any exception from the calls below is logged and swallowed, so this click never
                // crashes the fragment.
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + f.h().getPackageName()));
                    f.R(i);
                } catch (Exception e) {
                    Log.w("HomeFragment", "battery opt settings launch failed", e);
                }
                return;
            }
            case 8: {
                NavigationMenuItemView itemView = (NavigationMenuItemView) v;
                NavMenuPresenter presenter = (NavMenuPresenter) target;

                NavMenuAdapter navAdapter = presenter.adapter;
                // Updates are suspended around performItemAction and lifted afterwards. The
                // adapter is read again afterwards in case it changed in between.
                if (navAdapter != null) navAdapter.updateSuspended = true;

                MenuItem2 menuItem = itemView.getItemData();
                boolean result = presenter.menuBuilder.performItemAction(menuItem, presenter, 0);
                boolean changed;
                // The checked item moves only for a checkable item whose action reports true.
                if (menuItem != null && menuItem.isCheckable() && result) {
                    presenter.adapter.setCheckedItem(menuItem);
                    changed = true;
                } else {
                    changed = false;
                }

                navAdapter = presenter.adapter;
                if (navAdapter != null) navAdapter.updateSuspended = false;

                // The menu is refreshed only after suspension is lifted, and only when the checked
                // item moved.
                if (changed) presenter.updateMenu();
                return;
            }
            case 9: {
                WatcherHolderA a = (WatcherHolderA) target;
                EditText el = a.layout.getEditText();
                Editable text = el.getText();
                if (text != null) {
                    text.clear();
                }
                a.layout.k(a.layout.k0, a.layout.m0);
                return;
            }
            case 10: {
                DropdownIconDelegate a = (DropdownIconDelegate) target;
                AutoCompleteTextView actv = (AutoCompleteTextView) a.layout.getEditText();
                DropdownIconDelegate.bindDropdown(a, actv);
                return;
            }
            case 11: {
                PasswordWatcherHolder a = (PasswordWatcherHolder) target;

                EditText editText = a.layout.getEditText();
                if (null != editText) {
                    // Swapping the transformation method can move the cursor, so the selection end
                    // is saved first. A value of -1 means no selection and is not restored.
                    int cursorPosition = editText.getSelectionEnd();

                    // When isPasswordVisible reports true, the masking is removed. Otherwise it is
                    // applied.
                    boolean passwordVisible = PasswordWatcherHolder.isPasswordVisible(a);
                    if (passwordVisible) {
                        editText.setTransformationMethod(null);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    if (0 <= cursorPosition) {
                        editText.setSelection(cursorPosition);
                    }

                    a.layout.k(a.layout.k0, a.layout.m0);
                }
                return;
            }
            case 12: {
                ((Preference) target).s(v);
                return;
            }
            case 13: {
                com.google.android.material.datepicker.j_2 a = (com.google.android.material.datepicker.j_2) target;
                // Toggles between 1 and 2. Any other value is left unchanged.
                if (a.a0 == 2) {
                    a.T(1);
                } else if (a.a0 == 1) {
                    a.T(2);
                }
                return;
            }
            case 14: {
                com.google.android.material.datepicker.k_2 a = (com.google.android.material.datepicker.k_2) target;
                Button headerToggleButton = a.y0;
                a.V();
                throw null;
            }
            case 15: {
                ButtonHandler a = (ButtonHandler) target;
                Message m = null;
                // Message.obtain sends a copy, so each stored button message stays reusable for
                // later clicks. Only the message of the button that was hit is sent.
                if (v == a.positiveButton && a.positiveMessage != null) {
                    m = Message.obtain(a.positiveMessage);
                } else if (v == a.negativeButton && a.negativeMessage != null) {
                    m = Message.obtain(a.negativeMessage);
                } else if (v == a.neutralButton && a.neutralMessage != null) {
                    m = Message.obtain(a.neutralMessage);
                }

                if (m != null) {
                    m.sendToTarget();
                }

                // Sent on every click, whichever button it was and whether or not a button message
                // existed.
                a.uiHandler.obtainMessage(1, a.what).sendToTarget();
                return;
            }
            case 16: {
                ((ClickAction) target).perform();
                return;
            }
            default: {
                Toolbar a = (Toolbar) target;
                ExpandedItemPresenter kornadoObj = a.O;
                MenuItem2 item = kornadoObj == null ? null : kornadoObj.expandedItem;
                if (item != null) {
                    item.collapseActionView();
                }
            }
        }
    }
}
