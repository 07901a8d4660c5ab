/*
 * Drives talkgroup selection, scan and private-call dialling end to end against a running server,
 * with a second device on it as a PeerClient. Each test starts from a harness whose radio shows
 * READY and a peer connected under its own DNI, and the @After closes both. The helpers open the
 * contacts screen, wait for the recent-channels tab to fill, and find a talkgroup row by walking
 * the adapter items for its groupIndex. dial types digits as key events into the search field and
 * confirms with the center key. VoiceTest.talk makes the peer speak on a talkgroup.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.PopupMenu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.compat2.RosterBuilder;
import app.ui.ContactsFragment;

/** Jobs 7 (talkgroup), 8 (scan) and 9 (private call) against the server, with a second device on it. */
@RunWith(RobolectricTestRunner.class)
public class TalkgroupTest {
    /**
     * Rebuilt for every test by start and closed by stop, so no socket or service state carries
     * over between tests.
     */
    private PttHarness h;
    private PeerClient peer;

    /**
     * The peer connects only once the app shows READY, so the app is already on the server when
     * the peer's events begin.
     */
    @Before
    public void start() throws Exception {
        h = new PttHarness().withServer();
        h.start();
        assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
        peer = new PeerClient(h.url, "2000000000000001").connect();
    }

    @After
    public void stop() {
        // JUnit runs @After even when @Before throws, so either field can still be null, for
        // example when the READY assertion fails before the peer is created.
        if (peer != null) peer.close();
        if (h != null) h.close();
    }

    private ContactsActivity openContacts() {
        return openContacts(h);
    }

    static ContactsActivity openContacts(PttHarness h) {
        return h.launch(ContactsActivity.class, new Intent(h.app, ContactsActivity.class));
    }

    /** The recent-channels tab (page 0) of the contacts screen, once it lists the server's directory. */
    private ContactsFragment channels(ContactsActivity contacts) throws InterruptedException {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // so this finds the fragment for page 0.
        ContactsFragment tab = (ContactsFragment) contacts.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + contacts.channelPager.getId() + ":0");
        // Three or more rows is taken as the sign that the server's directory has arrived, not
        // just the local entries.
        assertTrue("channels listed", h.await(() -> tab.adapter.items.size() >= 3, 10000));
        return tab;
    }

    /** Taps the row of the talkgroup in the recent-channels tab. */
    private void tapChannel(ContactsFragment tab, int tgid) throws InterruptedException {
        // Linear search by groupIndex; if the talkgroup is absent the index runs past the end and
        // get throws.
        int position = 0;
        while (((RosterBuilder) tab.adapter.items.get(position)).groupIndex != tgid) position++;
        // RecyclerView binds view holders only for rows on screen, so the row is scrolled into
        // view and waited for before it is clicked.
        tab.recyclerView.scrollToPosition(position);
        int row = position;
        assertTrue(h.await(() -> tab.recyclerView.findViewHolderForAdapterPosition(row) != null, 5000));
        tab.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void channelTappedInContactsIsAffiliatedAndShownAsTarget() throws Exception {
        // The peer joins talkgroup 2 first, so it is already a member when the app joins and gets
        // the room_event that announces the app.
        peer.emit("affiliate", 2);
        ContactsActivity contacts = openContacts();
        tapChannel(channels(contacts), 2);
        // Checked right after the click, with no wait: the affiliate closes the screen within the
        // click itself.
        assertTrue("the screen closes after the affiliate", contacts.isFinishing());
        assertTrue("target shows", h.await(() -> "Operations".equals(h.text(R.id.text_target_label)), 10000));
        assertEquals("GROUP CALL", h.text(R.id.text_call_type));
        // The server counts the app into the group: the other member hears of its join.
        assertTrue(h.await(() -> peer.events("room_event").stream()
                .anyMatch(a -> "join".equals(a[1]) && h.app.getGroupId().equals(a[2])), 5000));
    }

    /** Dials the digits into the contacts screen's dial field and presses the center key. */
    static ContactsActivity dial(PttHarness h, String digits) {
        ContactsActivity contacts = openContacts(h);
        // Focus goes to the dial field so the digit key events below land in it.
        contacts.contactSearchInput.requestFocus();
        for (char ch : digits.toCharArray()) {
            // Digit key codes are consecutive, so '7' maps to KEYCODE_0 + 7, which is KEYCODE_7;
            // only the characters 0 to 9 give valid codes.
            contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (ch - '0')));
            contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + (ch - '0')));
        }
        // The center key confirms the dialled number; the activity is returned so callers can
        // check that it finished.
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        return contacts;
    }

    @Test
    public void dialledDniSetsUpAPrivateCallWithThatPeer() throws Exception {
        // Preset reply for the app's call setup: status 200 and the peer's ML-KEM public key,
        // Base64 without line breaks, which lets the setup succeed.
        peer.answer("ptt_call_setup", new JSONObject().put("status_code", 200)
                .put("kemPub", Base64.encodeToString(peer.kemPublicKey(), Base64.NO_WRAP)));
        assertTrue(dial(h, peer.dni).isFinishing());
        Object[] setup = peer.await("ptt_call_setup", 10000);
        // The setup names the dialled DNI first and the caller's own id second.
        assertEquals(peer.dni, setup[0]);
        assertEquals(h.app.getGroupId(), setup[1]);
        assertTrue("PRIVATE CALL shows", h.await(() -> "PRIVATE CALL".equals(h.text(R.id.text_call_type)), 10000));
        assertEquals(peer.dni, h.text(R.id.text_target_id));
    }

    @Test
    public void dialledDniThatIsOfflineIsReportedUnavailable() throws Exception {
        // No device has connected under this DNI, so the server reports it offline and the radio
        // never leaves READY.
        dial(h, "2000000000000099");
        assertTrue(h.await(() -> "2000000000000099 OFFLINE".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("READY", h.text(R.id.text_radio_status));
    }

    @Test
    public void scanningAChannelOnTheScanListPlaysItsVoiceUntilScanIsTurnedOff() throws Exception {
        // The peer sits on talkgroup 3 while the app's target is 1 (Dispatch), so the peer's voice
        // on 3 can only reach the app through scan.
        peer.emit("affiliate", 3);
        tapChannel(channels(openContacts()), 1);
        assertTrue(h.await(() -> "Dispatch".equals(h.text(R.id.text_target_label)), 10000));
        // Logistics onto the scan list (row menu item 2), then scan on from the options menu.
        ContactsActivity contacts = openContacts();
        ContactsFragment tab = channels(contacts);
        int row = 0;
        while (((RosterBuilder) tab.adapter.items.get(row)).groupIndex != 3) row++;
        int position = row;
        tab.recyclerView.scrollToPosition(position);
        assertTrue(h.await(() -> tab.recyclerView.findViewHolderForAdapterPosition(position) != null, 5000));
        tab.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        List<String> sent = new CopyOnWriteArrayList<>();
        // Each outgoing event is recorded as "<name> <first argument>", so an affiliatescan emit
        // carrying 3 becomes "affiliatescan 3". The listener is added before the scan toggle so
        // that toggle's emits are caught.
        h.app.socket.onAnyOutgoing(args -> sent.add(args[0] + " " + (args.length > 1 ? args[1] : "")));
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_toggle_scan));
        assertTrue(h.await(() -> sent.contains("affiliatescan 3"), 5000));

        VoiceTest.talk(h, peer, 3);
        // Dashes are removed from the status text before it is compared with "RX " and the
        // talker's DNI.
        assertTrue("scanned voice plays", h.await(() -> ("RX " + peer.dni).equals(h.text(R.id.text_radio_status).replace("-", "")), 3000));
        assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 10000));

        assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_toggle_scan));
        assertTrue(h.await(() -> sent.contains("deaffiliatescan 3"), 5000));
        VoiceTest.talk(h, peer, 3);
        // Passes only if the status stays READY for the whole 3 s wait.
        assertFalse("not played once scan is off", h.await(() -> !"READY".equals(h.text(R.id.text_radio_status)), 3000));
    }
}
