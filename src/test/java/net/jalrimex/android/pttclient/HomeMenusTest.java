/*
 * Checks the home screen's menus and keys and the screens they open, each test on a fresh
 * PttHarness with a server. Popup items are chosen and dialogs answered through
 * ProfileScreensTest's helpers; screens are reached through open, or launched straight by the
 * harness. Android services such as AudioManager, PowerManager and NotificationManager are
 * Robolectric shadows, so the tests set their state directly and read it back.
 */
package net.jalrimex.android.pttclient;

import static net.jalrimex.android.pttclient.ProfileScreensTest.answer;
import static net.jalrimex.android.pttclient.ProfileScreensTest.find;
import static net.jalrimex.android.pttclient.ProfileScreensTest.idle;
import static net.jalrimex.android.pttclient.ProfileScreensTest.open;
import static net.jalrimex.android.pttclient.ProfileScreensTest.pickFromPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 24-26: settings, options, menu and about screens; the home screen's popups, keys and battery prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {

    /**
     * A remote config broadcast and then an edit on the settings screen both land in default
     * SharedPreferences, and dialling still works afterwards.
     */
    @Test
    public void deviceSettingsStoreAnEditedPreference() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            // A remote controller sets the VOX talkgroup as the int the service reads; the screen still opens.
            // A decimal VOX threshold is not taken.
            h.app.sendBroadcast(new Intent(RemoteControlTest.ACTION + "UPDATE_APP_CONFIG").putExtra("VOXTargetTGID", "5")
                    .putExtra("VOXThreshold", "600.5"));
            // The string "5" in the broadcast is stored as an int.
            assertTrue(h.await(() -> PreferenceManager.getDefaultSharedPreferences(h.app).getInt("VOXTargetTGID", 0) == 5, 5000));
            SettingsActivity settings = open(h, h.activity.get(), SettingsActivity.class,
                    () -> pickFromPopup(h, "MENU", "Device Settings"));
            View screen = settings.findViewById(R.id.settings);
            assertTrue(find(screen, TextView.class, "PTT server") != null);
            // Because "600.5" was refused, the threshold's summary still shows the default 500.
            assertTrue("default value shown as summary", find(screen, TextView.class, "500") != null);

            ((View) find(screen, TextView.class, "VOX threshold").getParent().getParent()).performClick();
            // The click went to the title's grandparent, the preference row; idling lets its edit
            // dialog show before answer fills and confirms it.
            idle();
            answer("750");
            // The threshold is stored as the string typed, and the summary updates to it.
            assertEquals("750", PreferenceManager.getDefaultSharedPreferences(h.app).getString("VOXThreshold", null));
            assertTrue(find(screen, TextView.class, "750") != null);

            // Talkgroup 2 has the label Operations, so dialling it after the settings changes
            // should show that label.
            TalkgroupTest.dial(h, "2");
            assertTrue("dialled talkgroup shows", h.await(() -> "Operations".equals(h.text(R.id.text_target_label)), 10000));
        }
    }

    /**
     * Covers the about screen from the MENU popup, then the options and drawer menu screens
     * launched by the harness.
     */
    @Test
    public void optionsMenuAndAboutScreensOpenTheirTargets() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            AboutNetworkRadioActivity about = open(h, h.activity.get(), AboutNetworkRadioActivity.class,
                    () -> pickFromPopup(h, "MENU", "About Network Radio"));
            // The about text begins with the app name resource.
            assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString()
                    .startsWith(about.getString(R.string.app_name)));

            // Nothing in the app starts OptionsActivity, and MenuActivity's secondary key is taken by the
            // primary key (both 82) on the models that map it: both are opened directly.
            OptionsActivity options = h.launch(OptionsActivity.class, new Intent(h.app, OptionsActivity.class));
            open(h, options, SettingsActivity.class,
                    () -> find(options.getWindow().getDecorView(), Button.class, "Settings").performClick());

            MenuActivity menu = h.launch(MenuActivity.class, new Intent(h.app, MenuActivity.class));
            NavigationView drawer = menu.findViewById(R.id.nav_view);
            // Picking the gallery item in the drawer moves the nav controller there, and the
            // gallery text is shown once the looper idles.
            drawer.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
            idle();
            assertEquals(R.id.nav_gallery, menu.navController.getCurrentDestination().getId());
            assertTrue(menu.findViewById(R.id.text_gallery).isShown());
            open(h, menu, ProfileListActivity.class, () -> drawer.getMenu().performIdentifierAction(R.id.nav_profiles, 0));
        }
    }

    /**
     * Shadow PowerManager starts without a battery-optimisation exemption, so the drain warning
     * appears once the home screen is up.
     */
    @Test
    public void homeScreenPopupsAndBatteryPrompt() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> h.text(R.id.text_drain_warning) != null, 20000));
            assertEquals(View.VISIBLE, h.activity.get().findViewById(R.id.text_drain_warning).getVisibility());
            h.activity.get().findViewById(R.id.text_drain_warning).performClick();
            Intent prompt = shadowOf(h.activity.get()).getNextStartedActivity();
            // Tapping the warning asks the system to exempt this package, with a package: URI as
            // the data.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
            assertEquals("package:" + h.app.getPackageName(), prompt.getDataString());

            pickFromPopup(h, "MENU", "Messages");
            // Picking Messages opens the message list; the popup lists all eight items in this
            // order.
            assertEquals(Arrays.asList("Messages", "Contacts", "Profiles", "Device Identity", "Key Inventory",
                    "Device Settings", "Server Settings", "About Network Radio"), titles(ShadowPopupMenu.getLatestPopupMenu()));
            assertEquals(MessageListActivity.class.getName(),
                    shadowOf(h.activity.get()).getNextStartedActivity().getComponent().getClassName());

            pickFromPopup(h, "MODE", "Select Transmit Key");
            assertEquals(Arrays.asList("Select Transmit Key", "Toggle Scan"), titles(ShadowPopupMenu.getLatestPopupMenu()));
            // Select Transmit Key opens a list whose first choice is unencrypted.
            assertEquals("None (Unencrypted)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());

            // Once exempt, the prompt goes on the next refresh.
            shadowOf((PowerManager) h.app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(h.app.getPackageName(), true);
            // The visibility is rechecked here, so the warning goes once the shadow reports the
            // exemption.
            h.activity.get().updateActivityFragment2();
            assertTrue(h.await(() -> h.activity.get().findViewById(R.id.text_drain_warning).getVisibility() == View.GONE, 5000));
        }
    }

    @Test
    public void radioKeysStepTheVolumeAndOpenThePopups() throws Exception {
        // The model is set before the harness starts, so the app sees a T310 when it starts.
        ShadowBuild.setModel("T310");
        try (PttHarness h = new PttHarness().withServer()) {
            MainActivity main = h.start();
            AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
            int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Each volume-up press raises the music stream by one step, and the home screen shows
            // the new level as VOL:n.
            press(main, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertTrue(h.await(() -> ("VOL:" + (before + 1)).equals(h.text(R.id.text_volume)), 5000));
            press(main, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            // The profile's back key opens the MENU popup and its primary key the MODE popup,
            // shown by the first title of the latest popup.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, main.deviceProfile.backKeyCode));
            assertEquals("Messages", titles(ShadowPopupMenu.getLatestPopupMenu()).get(0));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, main.deviceProfile.primaryKeyCode));
            assertEquals("Select Transmit Key", titles(ShadowPopupMenu.getLatestPopupMenu()).get(0));

            // Held on the contacts screen, the side key opens settings.
            ContactsActivity contacts = h.launch(ContactsActivity.class, new Intent(h.app, ContactsActivity.class));
            // Down events with repeat counts 0 to 3 make a held key, unlike one down and up; the
            // release then opens settings from the contacts screen.
            for (int repeat = 0; repeat <= 3; repeat++) {
                contacts.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, main.deviceProfile.sideUpKeyCode, repeat));
            }
            contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, main.deviceProfile.sideUpKeyCode));
            assertEquals(SettingsActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * One press is a down then an up event sent to the activity.
     */
    private static void press(MainActivity main, int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Titles in menu order, so whole lists can be compared.
     */
    private static List<String> titles(PopupMenu popup) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }
}
