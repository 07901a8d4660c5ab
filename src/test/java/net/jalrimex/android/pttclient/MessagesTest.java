package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.compat2.CompatHolder;
import app.compat2.PttDatabase;
import app.data.MessageRecord;

/** Jobs 10, 12 and 14: the conversation list, a new message's recipient, the text message list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Two sixteen-digit peer DNIs; the tests seed rows for them and compare them with intent
     * extras, labels and store contents.
     */
    static final String ANN = "1111222233334444";
    static final String BOB = "5555666677778888";

    /** Job 10: latest message per peer; a row opens its thread; long press labels and deletes. */
    @Test
    public void conversationListShowsLatestPerPeerOpensLabelsAndDeletes() throws Exception {
        // Closing the harness stops its screens, the service, the app socket and the server
        // process, so nothing leaks into the next test.
        try (PttHarness h = ready()) {
            // ANN gets two unread rows, with the newer one at 3000; BOB gets one row at 2000 with
            // read set to 1. ANN's conversation therefore sorts first, shows its newest type, and
            // carries the unread badge.
            store(h, ANN, "alert", 1000, 0, 0);
            store(h, ANN, "key_request", 3000, 0, 0);
            store(h, BOB, "alert", 2000, 1, 0);
            MessageListActivity list = open(h, drawerItem(h, "Messages"), MessageListActivity.class);
            RecyclerView rows = list.recyclerView;
            // Waits for the second holder, not just the adapter count, because `row` returns null
            // until the RecyclerView has laid that position out.
            assertTrue(h.await(() -> row(rows, 1) != null, 10000));
            assertEquals(2, list.adapter.getItemCount());
            assertEquals("key_request", text(row(rows, 0), R.id.text_conversation_preview));
            // BOB's row is expected to render the alert type as a warning-sign label, not as the
            // raw "alert" string.
            assertEquals("\u26a0 ALERT", text(row(rows, 1), R.id.text_conversation_preview));
            assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.text_conversation_badge).getVisibility());

            row(rows, 0).performClick();
            assertEquals(ANN, started(MessageThreadActivity.class).getStringExtra("peerDni"));

            // Long press opens an options dialog; item 1 leads to a second dialog whose view is an
            // EditText for the label.
            row(rows, 1).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            AlertDialog label = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(label).getView()).setText("Bob");
            label.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls because the renamed row only appears after the list reloads; the holder may
            // briefly be null during the rebind.
            assertTrue(h.await(() -> row(rows, 1) != null && "Bob".equals(text(row(rows, 1), R.id.text_conversation_name)), 10000));
            // The label is saved globally against BOB's DNI, not only for this list row.
            assertEquals("Bob", CompatHolder.getInstance(h.app).getGlobalLabel(BOB));

            // On ANN's row, item 0 opens a confirmation whose positive button deletes the whole
            // conversation. The store checks below expect none of ANN's two rows to remain, while
            // BOB's row is untouched.
            row(rows, 0).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(h.await(() -> list.adapter.getItemCount() == 1, 10000));
            assertEquals(0, h.service.get().messageStore.getMessages(ANN, h.app.serverUrl).size());
            assertEquals(1, h.service.get().messageStore.getMessages(BOB, h.app.serverUrl).size());
        }
    }

    /**
     * Job 12: the new-message button opens the picker; a saved contact found by search opens its
     * thread; a typed DNI goes through NewConversationActivity, which opens the thread of a known
     * peer and refuses one with neither messages nor key; that thread refuses to send without the
     * peer's key.
     */
    @Test
    public void newMessagePicksOrEntersRecipientAndOpensThread() throws Exception {
        try (PttHarness h = ready()) {
            // Two saved contacts, so the empty search below is expected to list exactly two
            // results.
            CompatHolder.getInstance(h.app).saveContactLabel(BOB, "Bob");
            CompatHolder.getInstance(h.app).saveContactLabel(ANN, "Ann");
            // ANN gets a stored message but no key; later this lets the typed DNI open a thread
            // while sending still fails.
            store(h, ANN, "alert", 1000, 0, 0);
            MessageListActivity list = open(h, drawerItem(h, "Messages"), MessageListActivity.class);
            list.findViewById(R.id.conversation_new).performClick();
            ContactPickerActivity picker = open(h, started(ContactPickerActivity.class), ContactPickerActivity.class);
            RecyclerView results = picker.findViewById(R.id.picker_results);
            assertTrue(h.await(() -> picker.resultAdapter.getItemCount() == 2, 10000));
            // "bo" is expected to match only Bob's entry, so the await checks both the count of
            // one and that its holder exists.
            picker.input.setText("bo");
            assertTrue(h.await(() -> picker.resultAdapter.getItemCount() == 1 && row(results, 0) != null, 10000));
            row(results, 0).performClick();
            assertEquals(BOB, started(MessageThreadActivity.class).getStringExtra("peerDni"));

            // A fresh picker built from a plain intent, since the first one has already navigated
            // away.
            ContactPickerActivity picker2 = open(h, new Intent(h.app, ContactPickerActivity.class), ContactPickerActivity.class);
            // Six digits give a partial DNI. The hint formats it in groups of four and pads the
            // missing digits with X, giving "1234-56XX-XXXX-XXXX".
            picker2.input.setText("123456");
            assertTrue(h.await(() -> picker2.hintView.getVisibility() == View.VISIBLE, 10000));
            assertEquals("Use this DNI: 1234-56XX-XXXX-XXXX", picker2.hintText.getText().toString());
            picker2.addressButton.performClick();
            NewConversationActivity entry = open(h, started(NewConversationActivity.class), NewConversationActivity.class);
            // Five digits are rejected on the spot, so the error is checked without waiting.
            entry.addressInput.setText("12345");
            entry.startButton.performClick();
            assertEquals(View.VISIBLE, entry.errorText.getVisibility());
            // A full DNI with no stored messages and no key; the check is asynchronous, so the
            // test waits for the button to be enabled before reading the error.
            entry.addressInput.setText("9999000011112222");
            entry.startButton.performClick();
            assertTrue(h.await(() -> entry.startButton.isEnabled(), 10000));
            assertTrue(entry.errorText.getText().toString().startsWith("No encryption key on file"));
            // ANN has stored messages, so the entry screen accepts it and finishes after starting
            // the thread.
            entry.addressInput.setText(ANN);
            entry.startButton.performClick();
            assertTrue(h.await(entry::isFinishing, 10000));
            MessageThreadActivity thread = open(h, started(MessageThreadActivity.class), MessageThreadActivity.class);
            assertEquals(ANN, thread.peerDni);
            // No key for ANN was ever stored, so sending is refused with a toast, and the typed
            // text stays in the input for a retry.
            thread.messageInput.setText("hi");
            thread.sendButton.performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot send \u2014 no encryption key on file"));
            assertEquals("hi", thread.messageInput.getText().toString());
        }
    }

    /**
     * Job 14: the text message list; left marks a row read, a long left deletes a read row, a long
     * Menu marks all read, and PTT/center on a row affiliates to its talkgroup.
     */
    @Test
    public void textMessageListMarksReadDeletesAndCallsFromRow() throws Exception {
        try (PttHarness h = ready()) {
            // ANN's row uses affiliateId 2, so its threadId is 2. It is the only row with that id,
            // and the last step expects that value as the app's peerId.
            store(h, ANN, "alert", 1000, 0, 2);
            store(h, BOB, "alert", 2000, 0, 0);
            store(h, BOB, "alert", 3000, 0, 0);
            // Built directly rather than through the drawer; the fixed idle below lets its list
            // load before the count is checked.
            TextMessageListActivity screen = Robolectric.buildActivity(TextMessageListActivity.class).setup().get();
            h.await(() -> false, 200);
            assertEquals(3, screen.listView.getAdapter().getCount());
            PttDatabase db = screen.db;

            select(h, screen, 0);
            // A short left press, with 100 ms between down and up, marks only the selected row
            // read; read(db) is expected in the same order as the screen.
            screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.KEYCODE_DPAD_LEFT, 100));
            assertEquals(1, read(db).get(0).readIndicator);
            assertEquals(0, read(db).get(1).readIndicator);

            select(h, screen, 0);
            // A 2000 ms left press on the row just marked read deletes it, leaving two rows in the
            // database and on screen.
            screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.KEYCODE_DPAD_LEFT, 2000));
            assertEquals(2, read(db).size());
            assertEquals(2, screen.listView.getAdapter().getCount());

            select(h, screen, 0);
            // A long Menu press marks every remaining row read, whichever row is selected.
            screen.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.KEYCODE_MENU, 2000));
            for (MessageRecord r : read(db)) assertEquals(1, r.readIndicator);

            // After the deletion, row 1 is expected to be ANN's threadId-2 row. The short center
            // press closes the screen, and the affiliation arrives asynchronously as peerId 2.
            select(h, screen, 1);
            screen.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, key(KeyEvent.KEYCODE_DPAD_CENTER, 100));
            assertTrue(screen.isFinishing());
            assertTrue(h.await(() -> h.app.peerId == 2, 10000));
        }
    }

    static PttHarness ready() throws Exception {
        PttHarness h = new PttHarness().withServer();
        h.start();
        assertTrue("home screen READY", h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 60000));
        return h;
    }

    /** Stores a received row through the service's own message store. */
    static void store(PttHarness h, String peer, String type, long ts, int read, int affiliateId) {
        MessageRecord r = new MessageRecord();
        // The thread id is the affiliate id when non-zero; otherwise it is derived from the peer's
        // hash code, made non-negative with Math.abs.
        r.threadId = affiliateId != 0 ? affiliateId : Math.abs(peer.hashCode());
        r.direction = 0;
        r.body = "";
        r.iv = "";
        r.timestamp = ts;
        r.readIndicator = read;
        r.msgType = type;
        r.priority = 10;
        r.setPeer(peer);
        // The message id is the DNI followed by the timestamp; for ANN at 1000 that is
        // "11112222333344441000". Two stores with the same peer and time would share an id.
        r.msgId = peer + ts;
        // Rows go through the service's own store so the screens read the same data; this needs
        // h.start() to have created the service.
        h.service.get().messageStore.insert(r);
    }

    /** Opens the home screen's app drawer (MENU button) and clicks the item. */
    static Intent drawerItem(PttHarness h, String title) {
        // Clicks every drawer item whose title matches. With no match nothing starts and null is
        // returned, which the caller's assertNotNull in `open` catches.
        h.activity.get().drawerButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        return shadowOf(h.app).getNextStartedActivity();
    }

    /** The next activity the app started of that class (others started meanwhile are passed over). */
    static Intent started(Class<? extends Activity> type) {
        // Consumes intents from the application's started-activity queue until one names the
        // class. Non-matching intents are dropped, so a later call cannot see them.
        for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    static <T extends Activity> T open(PttHarness h, Intent intent, Class<T> type) throws Exception {
        assertNotNull(intent);
        // The intent must target exactly the requested class, or the test fails before building
        // the screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume; the 200 ms idle afterwards lets asynchronous
        // loads land.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        h.await(() -> false, 200);
        return activity;
    }

    static View row(RecyclerView list, int position) {
        // Null until the RecyclerView has bound that position, which is why callers poll it inside
        // await.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void select(PttHarness h, TextMessageListActivity screen, int position) throws Exception {
        ListView list = screen.listView;
        list.requestFocus();
        // Steps the D-pad at most five times toward the target, idling 50 ms after each key so the
        // selection settles. The assertion fails if the position is still not reached.
        for (int i = 0; i < 5 && list.getSelectedItemPosition() != position; i++) {
            int code = list.getSelectedItemPosition() < position ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
            list.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            h.await(() -> false, 50);
        }
        assertEquals(position, list.getSelectedItemPosition());
    }

    static KeyEvent key(int code, long held) {
        // The down time is 1000 and the event time is 1000 plus held, so held is the press length;
        // for example, 2000 gives an up event at 3000.
        return new KeyEvent(1000, 1000 + held, KeyEvent.ACTION_UP, code, 0);
    }

    static ArrayList<MessageRecord> read(PttDatabase db) {
        // Reads the table directly, bypassing the screen's adapter, so the assertions check what
        // was persisted.
        return db.getTextMessages();
    }
}
