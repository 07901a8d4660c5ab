/*
 * Shows a contact roster in a RecyclerView. It reloads the roster through BackgroundTask3 mode 0
 * on every resume and whenever perform is called, and that task fills the adapter on the main
 * thread.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.jalrimex.android.pttclient.ContactsActivity;

public class ContactsFragment extends Fragment implements ActionCallback {

    public ContactListAdapter adapter;
    public RecyclerView recyclerView;

    @Override
    public final void perform() {
        ContactsActivity activity = (ContactsActivity) getActivity();
        // Without an attached activity there is no roster source, so the reload is skipped.
        if (activity == null) return;
        new BackgroundTask3(this, activity, 0).execute();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131492938, container, false);
        recyclerView = view.findViewById(2131296679);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactListAdapter(0);
        recyclerView.setAdapter(adapter);
        // Two separate ContactMenuPresenter instances, both bound to this fragment, fill the
        // adapter's two callback slots.
        adapter.menuHelper = new ContactMenuPresenter(this);
        adapter.presenter = new ContactMenuPresenter(this);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        ContactsActivity activity = (ContactsActivity) getActivity();
        if (activity == null) return;
        new BackgroundTask3(this, activity, 0).execute();
    }
}
