/*
 * Robolectric tests cover the profile screens reached from the home screen's MENU drawer: listing,
 * creating, activating, renaming, duplicating and deleting profiles, editing their volumes, and
 * choosing their theme. `openProfiles` starts the app and opens the profile list through
 * `pickFromPopup`. `choose` taps a row and picks an action by its label in the options dialog.
 * `answer` fills in and confirms whatever dialog follows. Both idle the main looper, so the list
 * has refreshed before the next assertion. Screens are opened through h.launch, so the harness
 * stops them on close; unlike the messaging tests, these do not wait for READY.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.model.ProfileSettings;

/** Jobs 21-23: profiles, their volumes and their theme, reached from the home screen's app drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * Walks one list through each profile action in turn, so each step depends on the state the
     * previous one left.
     */
    @Test
    public void profilesAreCreatedActivatedRenamedDuplicatedAndDeleted() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            ProfileListActivity list = openProfiles(h);
            ListView rows = list.findViewById(R.id.profile_list);
            // A fresh install has only the default profile, whose row name carries a "[DEFAULT]"
            // suffix.
            assertEquals(Arrays.asList("Default [DEFAULT]"), names(rows));

            list.findViewById(R.id.profile_new).performClick();
            // A whitespace-only name is refused with a toast and no row is added.
            answer("  ");
            assertEquals("Name required", ShadowToast.getTextOfLatestToast());
            list.findViewById(R.id.profile_new).performClick();
            answer("Work");
            assertEquals(Arrays.asList("Default [DEFAULT]", "Work"), names(rows));

            // "Set as Active" makes that row's id the store's active profile and shows the row's
            // active marker.
            choose(rows, 1, "Set as Active");
            long work = rows.getItemIdAtPosition(1);
            assertEquals(work, h.app.getProfileStore().getActiveProfileId());
            assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.tv_profile_active).getVisibility());

            choose(rows, 1, "Rename");
            answer("Field");
            choose(rows, 1, "Duplicate");
            // Passing null presses the positive button without typing, keeping the name the dialog
            // proposes.
            answer(null); // keeps the proposed "Field Copy"
            assertEquals(Arrays.asList("Default [DEFAULT]", "Field", "Field Copy"), names(rows));
            ProfileSettings store = h.app.getProfileStore();
            // The duplicate is expected to carry the same tone-setting keys as its source.
            assertEquals(store.dbHelper.getToneSettings(work).keySet(),
                    store.dbHelper.getToneSettings(rows.getItemIdAtPosition(2)).keySet());

            // Deleting the active profile switches to the default one.
            choose(rows, 1, "Delete");
            // Confirms the delete dialog.
            answer(null);
            assertEquals(Arrays.asList("Default [DEFAULT]", "Field Copy"), names(rows));
            // The active profile falls back to the default, whose row is at position 0.
            assertEquals(rows.getItemIdAtPosition(0), store.getActiveProfileId());

            // The default profile can be neither renamed nor deleted.
            choose(rows, 0, "Rename");
            // Neither rename nor delete is expected to change the default row; the name list after
            // both is unchanged.
            answer("Other");
            choose(rows, 0, "Delete");
            answer(null);
            assertEquals(Arrays.asList("Default [DEFAULT]", "Field Copy"), names(rows));
        }
    }

    @Test
    public void volumesAreSavedForTheProfileOrDroppedOnCancel() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            ProfileListActivity list = openProfiles(h);
            ListView rows = list.findViewById(R.id.profile_list);
            long profile = rows.getItemIdAtPosition(0);

            // The action that starts the volumes screen runs on the list, and `open` checks that
            // the list started it.
            ManageVolumesActivity volumes = open(h, list, ManageVolumesActivity.class, () -> choose(rows, 0, "Manage Volumes"));
            // The first volume row is the RX start chirp, stored under the key TONE_PTT_RX_BEGIN.
            ViewGroup first = row(volumes.findViewById(R.id.volume_list), 0);
            assertEquals("RX start chirp", ((TextView) first.findViewById(R.id.setting_label)).getText().toString());
            SeekBar level = first.findViewById(R.id.setting_seekbar);
            // Two right-key steps on the seek bar and one checkbox toggle are expected to be saved
            // as {7, 1}. The first element is the level, as the getInt check below confirms.
            level.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            level.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            ((CheckBox) first.findViewById(R.id.setting_checkbox)).performClick();
            volumes.findViewById(R.id.volume_save).performClick();

            assertTrue(volumes.isFinishing());
            assertArrayEquals(new int[]{7, 1}, h.app.getProfileStore().dbHelper.getToneSettings(profile).get("TONE_PTT_RX_BEGIN"));
            // The edited profile is the active one, so its volumes apply at once.
            assertEquals(7, h.app.getProfileStore().getInt("TONE_PTT_RX_BEGIN"));

            // Reopened on the same profile; one left step followed by Cancel must leave the saved
            // pair at {7, 1}.
            volumes = open(h, list, ManageVolumesActivity.class, () -> choose(rows, 0, "Manage Volumes"));
            first = row(volumes.findViewById(R.id.volume_list), 0);
            ((SeekBar) first.findViewById(R.id.setting_seekbar))
                    .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            volumes.findViewById(R.id.volume_cancel).performClick();
            assertTrue(volumes.isFinishing());
            assertArrayEquals(new int[]{7, 1}, h.app.getProfileStore().dbHelper.getToneSettings(profile).get("TONE_PTT_RX_BEGIN"));
        }
    }

    @Test
    public void themeIsStoredAndAppliedForTheActiveProfile() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            ProfileListActivity list = openProfiles(h);
            ListView rows = list.findViewById(R.id.profile_list);

            ProfileThemeActivity theme = open(h, list, ProfileThemeActivity.class, () -> choose(rows, 0, "Select Theme"));
            // The default profile starts on the dark theme.
            assertTrue(((RadioButton) theme.findViewById(R.id.radio_theme_dark)).isChecked());
            theme.findViewById(R.id.radio_theme_light).performClick();
            theme.findViewById(R.id.theme_save).performClick();

            // The chosen theme is stored in the profile row's label field as "light".
            assertEquals("light", h.app.getProfileStore().dbHelper.getProfile(rows.getItemIdAtPosition(0)).label);
            // Saving applies the mode process-wide through AppCompatDelegate and relaunches
            // MainActivity before finishing.
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            assertEquals(MainActivity.class.getName(), shadowOf(theme).getNextStartedActivity().getComponent().getClassName());
            assertTrue(theme.isFinishing());
        }
    }

    /** Starts the app and opens Profiles from the MENU button's app drawer. */
    static ProfileListActivity openProfiles(PttHarness h) throws Exception {
        // h.start() also creates the service, so the home screen can render its buttons.
        MainActivity main = h.start();
        return open(h, main, ProfileListActivity.class, () -> pickFromPopup(h, "MENU", "Profiles"));
    }

    /** Clicks the home screen button with this text and picks the item from the popup it shows. */
    static void pickFromPopup(PttHarness h, String button, String item) {
        // Searches the harness's own MainActivity window, not a recreated one.
        View root = h.activity.get().getWindow().getDecorView();
        try {
            // Waits up to 20 s for a Button with exactly that text, because the home screen may
            // show its buttons only later.
            assertTrue("home screen shows " + button, h.await(() -> find(root, Button.class, button) != null, 20000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        find(root, Button.class, button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the listener for the first item whose title matches, then returns; no match fails
        // the test.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (item.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no popup item " + item);
    }

    /** Runs the action on the screen and launches the activity it started. */
    static <T extends Activity> T open(PttHarness h, Activity from, Class<T> type, Runnable action) {
        // The action must start the target activity from `from`; its intent is then launched
        // through the harness, which stops the screen on close.
        action.run();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return h.launch(type, next);
    }

    /** Taps a profile row and chooses the action from its options dialog. */
    static void choose(ListView rows, int position, String action) {
        // performItemClick needs the row's view, which `row` lays out first.
        rows.performItemClick(row(rows, position), position, rows.getItemIdAtPosition(position));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The item is chosen by its label, so this depends on the labels of the options dialog,
        // not their order.
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf(action));
        // Idles so the chosen action's dialog or list refresh runs before the caller continues.
        idle();
    }

    /** Types the text (when given) into the shown dialog and presses its positive button. */
    static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            // Types into the first EditText found in the dialog's view tree.
            find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(((TextView) row(rows, i).findViewById(R.id.tv_profile_name)).getText().toString());
        }
        return names;
    }

    static ViewGroup row(ListView rows, int position) {
        // populateItems makes the ListView create its children; getChildAt is relative to the
        // first visible position.
        shadowOf(rows).populateItems();
        return (ViewGroup) rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** The first view of this type (and text, when given) under root. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is given, the matched view is cast to TextView, so the type must be a TextView
        // subclass.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Depth-first in child order; the first match found is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        // Runs everything queued on the main looper now, without waiting for delayed tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
