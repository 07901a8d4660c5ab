/*
 * Shows the saved contacts in a RecyclerView and hosts the dialogs for removing a contact,
 * labelling an ID and labelling a group. onCreate reads the list mode from the arguments, and
 * onCreateView builds the adapter and wires two NotificationRouter instances back to this
 * fragment. onResume then calls refreshContacts, which reads the host ContactsActivity's search
 * text and hands it to a BackgroundTask3 load. The static dialog helpers pass the fragment to
 * their button listeners, which call refreshContacts again after saving, and perform lets
 * ActionCallback callers trigger the same reload.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.compat2.CompatHolder;
import app.data.ContactEntry;
import app.util2.AppUtils;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

public class ContactsFragment2 extends Fragment implements ActionCallback {
	public ContactListAdapter adapter;
	public RecyclerView recyclerView;
	public int mode = 0;
	public String lastSystemId = "";

	/**
	 * The Delete button runs ContactActionListener in its mode 0 with this fragment and entry;
	 * Cancel has no listener, so it only closes the dialog.
	 */
	public static void showRemoveContactDialog(ContactsFragment2 owner, ContactEntry entry) {
		new AlertDialog.Builder(owner.getContext()).setTitle("Remove contact").setMessage("Remove this entry from saved contacts?").setPositiveButton("Delete", new ContactActionListener(owner, entry, 0)).setNegativeButton("Cancel", null).show();
	}

	public static void showAssignLabelDialog(ContactsFragment2 owner, String dni) {
		EditText input = new EditText(owner.getContext());
		// Plain text input so the soft keyboard is shown.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefills the field with the current label for this ID, with the cursor after the last
		// character, so the user edits it rather than retyping it.
		String label = CompatHolder.getInstance(owner.requireContext()).getGlobalLabel(dni);
		if (label != null) {
			input.setText(label);
			input.setSelection(label.length());
		}

		// The debouncer is attached before the dialog is shown, and both buttons cancel its
		// pending work: Save through DialogPopupPresenter mode 1, which stores the trimmed text
		// (whitespace-only becomes null), and Cancel through DismissClickListener.
		TypingDebouncer debouncer = TypingDebouncer.attach(input, new Handler());
		new AlertDialog.Builder(owner.getContext()).setTitle("Assign label").setView(input).setPositiveButton("Save", new DialogPopupPresenter(owner, debouncer, input, dni, 1)).setNegativeButton("Cancel", new DismissClickListener(debouncer, 0)).show();
	}

	public static void showLabelGroupDialog(ContactsFragment2 owner, ContactEntry entry) {
		// Group labels are keyed by the current server URL as the system ID, so one group ID can
		// carry a different label on each server.
		String systemId = ((PTTClientApplication) owner.requireActivity().getApplication()).getServerUrl();
		EditText input = new EditText(owner.getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		CompatHolder holder = CompatHolder.getInstance(owner.requireContext());
		String groupId = entry.value;
		String label = holder.getGroupLabel(systemId, groupId);
		if (label != null) {
			input.setText(label);
			input.setSelection(label.length());
		}

		TypingDebouncer debouncer = TypingDebouncer.attach(input, new Handler());
		// GroupLabelSaveListener writes under the systemId captured here, not under whatever
		// server is current when Save is pressed.
		new AlertDialog.Builder(owner.getContext()).setTitle("Label Group").setMessage("Group ID: ".concat(groupId)).setView(input).setPositiveButton("Save", new GroupLabelSaveListener(owner, debouncer, input, systemId, entry)).setNegativeButton("Cancel", new DismissClickListener(debouncer, 1)).show();
	}

	/**
	 * Returns early when detached from an activity. In search mode the search text is used
	 * trimmed; otherwise only the digits of the contact input are kept, so " 12-34 " becomes
	 * "1234". A missing field leaves the query empty.
	 */
	public final void refreshContacts() {
		ContactsActivity activity = (ContactsActivity) this.getActivity();
		if (activity == null) {
			return;
		}

		String query = "";
		if (activity.inSearchMode) {
			EditText field = activity.searchField;
			if (field != null) {
				query = field.getText().toString().trim();
			}
		} else {
			EditText field = activity.contactSearchInput;
			if (field != null) {
				query = AppUtils.extractDigits(field.getText().toString());
			}
		}

		// The load runs off the main thread in BackgroundTask3 mode 1, with this fragment as its
		// owner.
		new BackgroundTask3(this, query, 1).execute(new Void[0]);
	}

	@Override
	public final void perform() {
		this.refreshContacts();
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			// Stays 0 when the argument is absent.
			this.mode = arguments.getInt("mode", 0);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = inflater.inflate(2131492938, group, false);
		this.recyclerView = (RecyclerView) view.findViewById(2131296679);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.adapter = new ContactListAdapter(1);
		this.recyclerView.setAdapter(this.adapter);
		ContactListAdapter listAdapter = this.adapter;
		// The menu and presenter callbacks each get their own NotificationRouter, both routing
		// back to this fragment.
		listAdapter.menuHelper = new NotificationRouter(this);
		listAdapter.presenter = new NotificationRouter(this);
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
		String systemId = ((PTTClientApplication) this.requireActivity().getApplication()).getServerUrl();
		if (!systemId.equals(this.lastSystemId)) {
			this.lastSystemId = systemId;
		}

		// Reloads on every resume, so changes made on other screens appear when the user returns.
		this.refreshContacts();
	}
}
