/*
 * Drives ContactsActivity through key presses, the way a keypad phone would, after the harness's
 * home screen reaches READY. One test dials a group, expects the affiliate to close the screen and
 * update the home screen target, then long-presses the group's row to add it to the scan list and
 * expects a new screen to offer removal instead. Another saves two contact labels, searches the
 * contacts tab and expects clicking the single match to start a message thread for that DNI. The
 * last dials six digits and expects a refusal toast.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import app.compat2.CompatHolder;
import app.ui.ContactsFragment;
import app.ui.ContactsFragment2;

/** Job 15: the contacts screen: dial digits, the recent-channels tab and a row's long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    /** Sends one key press (down and up) to the screen, as a keypad does. */
    static void press(ContactsActivity c, int keyCode) {
        // dispatchKeyEvent runs the activity's own key handling, the path hardware keys take, and
        // each key needs both its down and up events.
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Opens the contacts screen and dials the digits (0-9 and '*') into its dial field. */
    static ContactsActivity dial(PttHarness h, String digits) throws InterruptedException {
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // The dial field must hold focus before keys arrive or the digits land elsewhere; the wait
        // is not asserted, but the text check below catches lost digits.
        h.await(() -> c.contactSearchInput.hasFocus(), 2000);
        for (char ch : digits.toCharArray()) {
            // Digit key codes are consecutive, so '4' gives KEYCODE_0 + 4, which is KEYCODE_4;
            // only digits and '*' may be passed.
            press(c, ch == '*' ? KeyEvent.KEYCODE_STAR : KeyEvent.KEYCODE_0 + (ch - '0'));
        }
        assertEquals(digits, c.contactSearchInput.getText().toString());
        return c;
    }

    @Test
    public void dialledGroupIsAffiliatedAndItsRowTogglesTheScanList() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));

            ContactsActivity c = dial(h, "42");
            // DPAD_CENTER acts as the dial key for whatever the field holds.
            press(c, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the screen closes after the affiliate", c.isFinishing());
            assertTrue("the server's update_target reaches the home screen",
                    h.await(() -> String.valueOf(h.text(R.id.text_target_id)).contains("42"), 10000));

            // The recent-channels tab lists the group from the talkgroups database (ContactsActivity:102).
            ContactsActivity list = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            // A FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>",
            // so position 0 finds the first tab's fragment.
            ContactsFragment tab = (ContactsFragment) list.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + list.channelPager.getId() + ":0");
            // The list may fill after setup returns, so the test waits for the first row's view
            // holder to be laid out.
            assertTrue(h.await(() -> tab.recyclerView.findViewHolderForAdapterPosition(0) != null, 10000));
            RecyclerView.ViewHolder row = tab.recyclerView.findViewHolderForAdapterPosition(0);
            row.itemView.performLongClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Item id 2 is the scan-list toggle; its title shows which way it will act, add or
            // remove.
            MenuItem scan = menu.getMenu().findItem(2);
            assertTrue(scan.getTitle().toString().startsWith("Add to Scan List"));
            // The shadow exposes the popup's click listener, so the choice is delivered without
            // the menu being shown.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(scan);

            // Reopened, the row's record is read back from the talkgroups table with is_scan set.
            ContactsActivity again = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            // A fresh activity reads its rows again from the database, so the changed title proves
            // the scan flag was stored.
            ContactsFragment tab2 = (ContactsFragment) again.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + again.channelPager.getId() + ":0");
            assertTrue(h.await(() -> tab2.recyclerView.findViewHolderForAdapterPosition(0) != null, 10000));
            tab2.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).getTitle().toString()
                    .startsWith("Remove from Scan List"));
        }
    }

    @Test
    public void searchFindsALabelledContactAndItsRowOpensTheThread() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            CompatHolder labels = CompatHolder.getInstance(h.app);
            labels.saveContactLabel("1111222233334444", "Alice");
            labels.saveContactLabel("5555666677778888", "Bob");

            ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            assertTrue(h.await(() -> c.contactSearchInput.hasFocus(), 2000));
            // Robolectric's ShadowActivity answers getCurrentFocus() from its own field; give it the platform's answer.
            shadowOf(c).setCurrentFocus(c.contactSearchInput);
            // With focus in the dial field, DPAD_UP opens the search field.
            press(c, KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(View.VISIBLE, c.searchField.getVisibility());
            ((TabLayout) c.findViewById(R.id.channel_tab_layout)).getTabAt(2).select();
            // The query should match exactly one of the two saved labels.
            c.searchField.setText("ali");
            ContactsFragment2 contacts = (ContactsFragment2) c.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + c.channelPager.getId() + ":2");
            // Both checks are needed: the adapter can hold the match before its row is laid out
            // and clickable.
            assertTrue(h.await(() -> contacts.adapter.getItemCount() == 1
                    && contacts.recyclerView.findViewHolderForAdapterPosition(0) != null, 10000));

            contacts.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent thread;
            // Earlier steps may have started other activities, so started intents are taken in
            // order until the message thread one appears.
            do {
                thread = shadowOf(c).getNextStartedActivity();
            } while (thread != null && !MessageThreadActivity.class.getName().equals(thread.getComponent().getClassName()));
            assertEquals("1111222233334444", thread.getStringExtra("peerDni"));
        }
    }

    @Test
    public void dialledNumberOfWrongLengthIsRefused() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            ContactsActivity c = dial(h, "123456");
            press(c, KeyEvent.KEYCODE_DPAD_CENTER);
            // Six digits fit neither accepted length, so the screen stays open and only the toast
            // explains why.
            assertTrue("6 digits are neither a group nor a DNI", !c.isFinishing());
            assertEquals("Enter 1-5 digit group or 16-digit DNI",
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }
}
