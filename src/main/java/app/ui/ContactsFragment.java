package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.jalrimex.android.pttclient.ContactsActivity;

/**
 * Loads its list through BackgroundTask3 mode 0, passing the host ContactsActivity, whose adapters
 * that mode reads.
 */
public class ContactsFragment extends androidx.fragment.app.o_2 implements ActionCallback {

    public ContactListAdapter adapter;
    public RecyclerView recyclerView;

    @Override
    public final void perform() {
        ContactsActivity activity = (ContactsActivity) h();
        // With no host activity there is nothing to read from, so no reload starts.
        if (activity == null) return;
        new BackgroundTask3(this, activity, 0).execute();
    }

    @Override
    public final View r(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(2131492938, container, false);
        recyclerView = view.findViewById(2131296679);
        recyclerView.setLayoutManager(new LinearLayoutManager(1));
        adapter = new ContactListAdapter(0);
        recyclerView.setAdapter(adapter);
        adapter.menuHelper = new ContactMenuPresenter(this);
        adapter.presenter = new ContactMenuPresenter(this);
        return view;
    }

    @Override
    public final void z() {
        F = true;
        ContactsActivity activity = (ContactsActivity) h();
        // Same guard as perform: no reload while detached from the host.
        if (activity == null) return;
        new BackgroundTask3(this, activity, 0).execute();
    }
}
