/*
 * Supplies the ContactsActivity pager with three tabs, creating a new fragment for each position
 * and passing the list mode to the two ContactsFragment2 tabs through their arguments.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three tabs of ContactsActivity: 0 call history, 1 groups (ContactsFragment2 mode 2),
 * 2 contacts (ContactsFragment2 mode 3).
 */
public final class ContactsPagerAdapter extends FragmentPagerAdapter {
    public ContactsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public final int getCount() {
        // Fixed at three, and getItem and getPageTitle assume positions 0 to 2.
        return 3;
    }

    @Override
    public final Fragment getItem(int position) {
        if (position == 0) {
            return new ContactsFragment();
        }
        ContactsFragment2 fragment = new ContactsFragment2();
        Bundle args = new Bundle();
        // Position 1 gets mode 2 and position 2 gets mode 3.
        args.putInt("mode", position == 1 ? 2 : 3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Any position other than 0 or 1 is titled Contacts.
        return position == 0 ? "History" : position == 1 ? "Groups" : "Contacts";
    }
}
