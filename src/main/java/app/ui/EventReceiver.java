/*
 * Routes broadcasts to a MainActivity according to a mode number fixed at construction. Battery,
 * sleep and time-tick events update shared application fields or just log, then refresh the
 * activity's display. Socket-service actions start or stop transmission, write configuration
 * extras to shared preferences, or control the service and the activity. Hardware key actions
 * drive transmission through the activity's key press tracker, waking the screen first if it is
 * off. Mode 5 shows the action as a toast, and any other mode swaps in a new status fragment; the
 * receiver keeps no state of its own beyond the activity and mode.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.compat.CompatUtils;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;
import net.jalrimex.ptt.core.android.service.SocketService;

/**
 * Receiver shared by several broadcasts of {@link MainActivity}; {@code mode} selects which one it handles.
 */
public final class EventReceiver extends BroadcastReceiver {
	/**
	 * Every branch acts through this activity, reading its preferences, keyPressTracker,
	 * deviceProfile, controllerSession and currentChannel.
	 */
	public final MainActivity activity;
	/**
	 * Values 0 to 5 each have a branch; any other value falls to the default branch.
	 */
	public final int mode;

	public EventReceiver(final MainActivity activity, final int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		int intentPlugged;
		int intentLevel;
		int intentScale;
		PowerManager powerManager;
		PowerManager.WakeLock wl;
		PTTClientApplication application;
		long elapsed;
		HomeFragment fragment;
		String uiMessage;
		// Arrow-form cases never fall through, so exactly one branch runs per broadcast.
		switch (mode) {
		case 0 -> {
			// battery status changed
			intentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// Missing extras default to -1.
			intentScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			intentPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			application = (PTTClientApplication) activity.getApplication();
			// Multiplying first and dividing as float keeps fractions, e.g. level 7 and scale 8
			// give 700f / 8 = 87.5 percent.
			application.batteryLevel = (float) (intentLevel * 100) / (intentScale);
			application.batteryPlugged = intentPlugged;
			// The refresh comes after both fields are written so the display reads the new values.
			activity.updateActivityFragment2();
		}
		case 1 -> {
			// No action filtering here; every broadcast registered under mode 1 triggers a
			// refresh.
			Log.d("systemSleepReceiver", intent.getAction());
			activity.updateActivityFragment2();
		}
		case 2 -> {
			// A compareTo result of 0 means exact string equality, so other actions delivered to
			// mode 2 are ignored.
			if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
				Log.d("ActivityLifecycleEvent", intent.getAction());
				application = (PTTClientApplication) activity.getApplication();
				elapsed = System.currentTimeMillis() - application.startTime;
				Log.d("TICK ELAPSED", Long.toString(elapsed));
				// toMinutes truncates, e.g. 150000 ms gives 2; the result is only logged.
				final long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
				Log.d("TICK MINUTES", Long.toString(minutes));
				activity.updateActivityFragment2();
			}
		}
		case 3 -> {
			final String str = intent.getAction();
			Log.d("MainActivity", "socketServiceReceiver()-message:" + str);
			// The socketConnected term short-circuits, so a null controllerSession logs false
			// instead of touching its socket.
			Log.i(
					"MainActivity",
					"socketServiceReceiver state action="
							+ str
							+ " net="
							+ ((PTTClientApplication) activity.getApplication()).hostMode
							+ " serviceRunning="
							+ MainActivity.isSocketServiceForeground(activity.getApplicationContext())
							+ " socketConnected="
							+ (activity.controllerSession != null && activity.controllerSession.socket.connected()));
			// One editor serves every UPDATE_APP_CONFIG key, and each accepted key is committed
			// right away.
			final SharedPreferences.Editor editor2 = activity.preferences.edit();
			// Actions not listed here fall through the switch and do nothing.
			switch (str) {
			case "net.jalrimex.android.pttclient.BT_PTT_DOWN" -> {
				// The Bluetooth button reports as source -2, the hardware key as -1; if the
				// tracker accepts the press but startTransmit2 refuses, the tracker is reset so it
				// does not stay in a pressed state.
				if (activity.keyPressTracker != null
						&& activity.keyPressTracker.press(SystemClock.elapsedRealtime(), -2)
						&& !activity.startTransmit2(0)) {
					activity.keyPressTracker.reset();
				}
			}
			case "net.jalrimex.android.pttclient.BT_PTT_UP" -> {
				if (activity.keyPressTracker != null
						&& activity.keyPressTracker.release(SystemClock.elapsedRealtime(), -2)) {
					activity.stopTransmit2();
				}
			}
			case "net.jalrimex.android.pttclient.SOCKET_CONNECTING",
					"net.jalrimex.android.pttclient.SOCKET_DISCONNECTED" -> {
				// On connect or disconnect the press state is cleared and transmission stopped
				// before the display refreshes.
				if (activity.keyPressTracker != null) {
					activity.keyPressTracker.reset();
				}
				activity.stopTransmit2();
				activity.updateActivityFragment2();
			}
			case "net.jalrimex.android.pttclient.SOCKET_CONNECTED",
					"net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT" -> activity
					.updateActivityFragment2();
			case "net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT" -> activity.stopTransmit2();
			// VOX requests are refused: any current transmit stops and a denied tone plays.
			case "net.jalrimex.android.pttclient.intent.action.START_VOX_TRANSMIT" -> {
				activity.stopTransmit2();
				Log.i("MainActivity", "VOX transmit is deprecated; use manual PTT only.");
				activity.playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
			}
			case "net.jalrimex.android.pttclient.intent.action.STOP_ACTIVITY" -> activity.finish();
			case "net.jalrimex.android.pttclient.intent.action.STOP_SERVICE" -> {
				// The service is stopped by sending it an action through startService.
				final Intent serviceIntent = new Intent(activity, SocketService.class);
				serviceIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
				activity.startService(serviceIntent);
			}
			case "net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG" -> {
				// Each extra key is checked on its own against every block below; no key name
				// matches more than one block.
				final Set<String> keys = intent.getExtras().keySet();
				for (final String key : keys) {
					Log.d("MainActivity", "UPDATE_APP_CONFIG:" + key);
					// Only values with an http or https prefix are saved, after which the same
					// stop action as STOP_SERVICE is sent to the service.
					if (Objects.equals(key, "pttServer") && (intent.getStringExtra(key).startsWith("https://")
							|| intent.getStringExtra(key).startsWith("http://"))) {
						Log.d(
								"MainActivity",
								"UPDATE_APP_CONFIG pttServer:" + key + " is URI");
						editor2.putString("pttServer", intent.getStringExtra(key));
						editor2.commit();
						final Intent serviceIntent2 = new Intent(activity, SocketService.class);
						serviceIntent2.setAction("net.jalrimex.android.pttclient.action.stopforeground");
						activity.startService(serviceIntent2);
					}
					if (Objects.equals(key, "VOXThreshold") && intent.getStringExtra(key) != null) {
						try {
							Integer.parseInt(intent.getStringExtra(key));
						} catch (final NumberFormatException nfe) {
							// Skipping to the next key loses nothing, since this key matches no
							// later block.
							continue;
						}
						Log.d(
								"MainActivity",
								"UPDATE_APP_CONFIG:" + key + " is numeric");
						// The range is inclusive: "49" parses but is dropped, while "2000" is
						// saved.
						if (Integer.parseInt(intent.getStringExtra(key)) >= 50
								&& Integer.parseInt(intent.getStringExtra(key)) <= 2000) {
							final PTTClientApplication application2 = (PTTClientApplication) activity.getApplication();
							Integer.parseInt(intent.getStringExtra(key));
							editor2.putString("VOXThreshold", intent.getStringExtra(key));
							editor2.commit();
						}
					}
					if (Objects.equals(key, "VOXTargetTGID") && intent.getStringExtra(key) != null) {
						try {
							Integer.parseInt(intent.getStringExtra(key));
						} catch (final NumberFormatException nfe) {
							continue;
						}
						Log.d(
								"MainActivity",
								"UPDATE_APP_CONFIG:" + key + " is numeric");
						// Saved as an int, unlike VOXThreshold, which is saved as a string, so
						// readers need the matching getter.
						editor2.putInt("VOXTargetTGID", Integer.parseInt(intent.getStringExtra(key)));
						editor2.commit();
					}
					if (Objects.equals(key, "targetTGSize") && intent.getStringExtra(key) != null) {
						try {
							Integer.parseInt(intent.getStringExtra(key));
						} catch (final NumberFormatException nfe) {
							continue;
						}
						Log.d(
								"MainActivity",
								"UPDATE_APP_CONFIG:" + key + " is numeric");
						final PTTClientApplication application2 = (PTTClientApplication) activity.getApplication();
						// the value is parsed but not stored
						Integer.parseInt(intent.getStringExtra(key));
					}
					if (Objects.equals(key, "startTone") && intent.getStringExtra(key) != null) {
						try {
							Integer.parseInt(intent.getStringExtra(key));
						} catch (final NumberFormatException nfe) {
							continue;
						}
						Log.d(
								"MainActivity",
								"startTone:" + key + " is numeric");
						// A numeric startTone is passed as the third argument, between fixed
						// values.
						CompatUtils.startBackgroundTask(3, 80,
								Integer.parseInt(intent.getStringExtra(key)),
								150);
					}
					// The value of scanEnabled is not read here; its presence only refreshes the
					// display.
					if (Objects.equals(key, "scanEnabled")) {
						activity.updateActivityFragment2();
					}
				}
			}
			}
		}
		case 4 -> {
			// hardware PTT key broadcasts
			if (activity.deviceProfile == null || activity.keyPressTracker == null) {
				return;
			}
			if (intent == null || intent.getAction() == null) {
				return;
			}
			application = (PTTClientApplication) activity.getApplication();
			// Key events are ignored while the application is stopping or paused.
			if (application.stopRequested || application.paused) {
				return;
			}
			powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			final String str2 = intent.getAction();
			Log.d("MainActivity", "KeyEvent-message:" + str2);
			if (!powerManager.isScreenOn()) {
				Log.d("MainActivity", "KeyEvent screen is off");
				powerManager = (PowerManager) activity
						.getApplicationContext()
						.getSystemService(Context.POWER_SERVICE);
				// ACQUIRE_CAUSES_WAKEUP turns the screen on, and the window flags let the activity
				// show above the keyguard.
				wl = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"PTTClient:WakelockTAG");
				wl.acquire();
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
			final PTTClientApplication application2 = (PTTClientApplication) activity.getApplication();
			// While an alert notification is active, the key press is swallowed and the release
			// emits the alert instead of transmitting.
			if (application2.notifyOnAlert) {
				if (str2.equals(activity.deviceProfile.pttDownAction)) {
					return;
				}
				if (str2.equals(activity.deviceProfile.pttUpAction)) {
					application2.emitPttAlert("MainActivity");
					return;
				}
			}
			// Same press and release logic as the Bluetooth actions, with source -1.
			if (str2.equals(activity.deviceProfile.pttDownAction)) {
				if (activity.keyPressTracker.press(SystemClock.elapsedRealtime(), -1)
						&& !activity.startTransmit2(0)) {
					activity.keyPressTracker.reset();
				}
			} else if (str2.equals(activity.deviceProfile.pttUpAction)) {
				if (activity.keyPressTracker.release(SystemClock.elapsedRealtime(), -1)) {
					activity.stopTransmit2();
				}
			}
		}
		case 5 -> {
			// A null intent or action shows an empty toast.
			uiMessage = intent != null && intent.getAction() != null ? intent.getAction() : "";
			Toast.makeText(activity, uiMessage, Toast.LENGTH_LONG).show();
		}
		default -> {
			intent.getAction();
			// The statusMessage extra becomes the fragment's status argument.
			uiMessage = intent.getStringExtra("statusMessage");
			final Bundle bundle = new Bundle();
			fragment = new HomeFragment();
			// Channel 4, for example, yields message "CH 4" and channelID "4".
			bundle.putString("message", "CH " + activity.currentChannel);
			bundle.putString("status", uiMessage);
			bundle.putString("channelID", "" + activity.currentChannel);
			fragment.setArguments(bundle);
			final FragmentManager transaction = activity.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = transaction.beginTransaction();
			// Putting the replacement on the back stack lets Back restore the previous fragment.
			fragmentTransaction.replace(R.id.connectionStatusText, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		}
	}
}
