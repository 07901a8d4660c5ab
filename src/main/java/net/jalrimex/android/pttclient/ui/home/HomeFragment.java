/*
 * Drives the home screen. onCreateView inflates the layout, checks that every required view exists
 * and wraps them in a HomeBinding. It then works out the display strings (time, date, battery,
 * call type, target ID and label) from the fragment arguments and the shared PTTClientApplication
 * state, and hands them to a HomeStatusUpdater that observes the view model's live data.
 * onViewCreated shows or hides the main button depending on the DeviceProfile. onResume refreshes
 * the system name and battery notice and registers the broadcast receiver, which onPause
 * unregisters. The DeviceProfile is created lazily and stored on the application, so both
 * lifecycle paths share one instance.
 */
package net.jalrimex.android.pttclient.ui.home;

import app.compat2.CompatHolder;
import app.databinding.HomeBinding;
import app.dni.DniUtils;
import app.ptt.DeviceProfile;
import app.ui.ActivityBroadcastReceiver;
import app.ui.ClickDispatcher2;
import app.ui.home.HomeIntroFragment;
import app.ui.home.HomeStatusUpdater;
import app.ui.home.HomeTouchListener;
import app.util2.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import java.util.Calendar;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;

/**
 * The Home Fragment — landing screen of the application.
 * <p>Displays main button and informational status display.
 *
 *  - main button
 *  - status/display indicators
 */
public class HomeFragment extends Fragment {

    /**
     * Scoped to this fragment by ViewModelProvider in onCreateView; its live data is what the
     * status observer listens to.
     */
    public HomeIntroFragment viewModel;
    /**
     * Assigned in onCreateView and cleared in onDestroyView, so it is null outside the view's
     * lifetime; onResume and updateBatteryWarning check for that before use.
     */
    public HomeBinding binding;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
     * fragment is resumed.
     */
    public final ActivityBroadcastReceiver receiver = new ActivityBroadcastReceiver(2, this); // status updates

    /**
     * Resolves a theme attribute to a color int.
     *
     * @param context Application or Activity context.
     * @param attrId  The theme attribute ID.
     * @return The resolved color, or {@code Color.BLACK} if the attribute is not set.
     */
    public static int resolveThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true follows attribute references to their final value. A false result means the
        // theme does not define the attribute at all.
        boolean resolved = theme.resolveAttribute(attrId, typedValue, true);
        if (!resolved) return Color.BLACK;

        // Color literals are returned directly; anything else is a color resource reference.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        // Here the attribute holds a resource reference, which ContextCompat turns into a color
        // int against this context's theme.
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Hides the main button when the device profile reports a PTT key;
     * otherwise shows it and attaches its touch listener.
     *
     * @param view The view returned by {@link #r}.
     * @param savedInstanceState Saved state, if any.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreateView has already run, and it assigns binding before its argument-parsing try
        // block, so binding is set here even if that parsing failed.
        HomeBinding views = binding;
        final View mainButtonLayout = views.mainButtonLayout;
        final Button mainButton = views.mainButton;
        // If no profile exists yet, one is built with model defaults and stored on the
        // application, the same lazy setup onCreateView performs, so every caller sees one shared
        // instance.
        DeviceProfile keyMapper = ((PTTClientApplication) requireActivity().getApplication()).keyMapper;
        if (keyMapper == null) {
            PTTClientApplication application = (PTTClientApplication) requireActivity().getApplication();
            keyMapper = application.keyMapper;
            if (keyMapper == null) {
                keyMapper = new DeviceProfile();
                keyMapper.applyModelDefaults();
                application.keyMapper = keyMapper;
            }
        }
        // When the device reports a PTT key, the on-screen button is removed from the layout
        // (GONE, not INVISIBLE) and no touch listener is attached.
        if (keyMapper.hasPtt()) {
            mainButtonLayout.setVisibility(View.GONE);
            return;
        }
        mainButtonLayout.setVisibility(View.VISIBLE);

        // Attach HomeTouchListener
        mainButton.setOnTouchListener(new HomeTouchListener(this, mainButton, 0));
    }

    /**
     * Shows the battery-optimization notice (API 23+) while the app is not exempt
     * from battery optimization, and hides it otherwise.
     *
     * @param binding {@link HomeBinding}
     */
    @SuppressLint("SetTextI18n")
    public final void updateBatteryWarning(HomeBinding binding) {
        // The application is reached through the activity, so with no activity, or no binding to
        // update, the method does nothing.
        if (binding == null || getActivity() == null) {
            return;
        }
        // The exemption check only applies from API 23 (M); on older versions the notice is always
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TextView drainBar = binding.drainWarnText;
            boolean unrestricted = ((PTTClientApplication) getActivity().getApplication()).isBatteryUnrestricted();

            if (!unrestricted) {
                drainBar.setVisibility(View.VISIBLE);
                drainBar.setText("BATTERY OPT: TAP TO ENABLE SLEEP-THROUGH RX");
                // The tap goes to a ClickDispatcher2 holding this fragment. onResume calls this
                // method again, so the notice is hidden once isBatteryUnrestricted reports true on
                // a later resume.
                drainBar.setOnClickListener(new ClickDispatcher2(7, this));
            } else {
                // The listener is cleared as well as the view hidden, so a listener set on an
                // earlier pass no longer reacts.
                drainBar.setVisibility(View.GONE);

                // Remove tap behavior when optimized
                drainBar.setOnClickListener(null);
            }
        } else {
            binding.drainWarnText.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the system name to display: the application's server host if set,
     * otherwise the given fallback.
     *
     * @param fallbackName Name taken from the fragment arguments.
     * @return System name string, or "" if nothing is available.
     */
    public final String resolveSystemName(String fallbackName) {
        // With no activity the server host cannot be read, so only the fallback is used, or an
        // empty string when it is null.
        if (getActivity() == null) {
            return (fallbackName != null) ? fallbackName : "";
        }
        final String serverHost = ((PTTClientApplication) getActivity().getApplication()).getServerHost();
        // A non-empty server host takes priority over the argument. For example, host "h" with
        // fallback "x" gives "h", while a null host with fallback "x" gives "x".
        if (serverHost != null && !serverHost.isEmpty()) {
            return serverHost;
        }
        if (fallbackName != null) {
            return fallbackName;
        }
        return "";
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(HomeIntroFragment.class);
        // Inflated without attaching to the container (attachToRoot false); the fragment manager
        // adds the returned root itself.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
            // Main push-to-talk button and its container
            final Button mainButton = (Button) root.findViewById(2131296383);
            // Each required view is looked up and checked the same way. The first missing ID
            // throws with its resource name, so a layout that loses one of these views fails when
            // the fragment is created.
            if (mainButton == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296383)));
            }
            final FrameLayout mainButtonLayout = (FrameLayout) root.findViewById(2131296744);
            if (mainButtonLayout == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296744)));
            }
            final TextView drainWarnView = (TextView) root.findViewById(2131296805);
            if (drainWarnView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296805)));
            }
            // Battery meter and various signal indicators
            final TextView batteryView = (TextView) root.findViewById(2131296806);
            if (batteryView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296806)));
            }
            final TextView timeView = (TextView) root.findViewById(2131296807);
            if (timeView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296807)));
            }
            final TextView volumeView = (TextView) root.findViewById(2131296808);
            if (volumeView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296808)));
            }
            final TextView dateView = (TextView) root.findViewById(2131296810);
            if (dateView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296810)));
            }
            final TextView statusBoxView = (TextView) root.findViewById(2131296812);
            if (statusBoxView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296812)));
            }
            final TextView myTalkgroupIdView = (TextView) root.findViewById(2131296820);
            if (myTalkgroupIdView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296820)));
            }
            final TextView myTalkgroupLabelView = (TextView) root.findViewById(2131296821);
            if (myTalkgroupLabelView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296821)));
            }
            final TextView networkStatusView = (TextView) root.findViewById(2131296822);
            if (networkStatusView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296822)));
            }
            final TextView radioStatusView = (TextView) root.findViewById(2131296828);
            if (radioStatusView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296828)));
            }
            final TextView systemNameView = (TextView) root.findViewById(2131296833);
            if (systemNameView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296833)));
            }
            final TextView targetIdView = (TextView) root.findViewById(2131296834);
            if (targetIdView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296834)));
            }
            final TextView targetLabelView = (TextView) root.findViewById(2131296835);
            if (targetLabelView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296835)));
            }
            final TextView callTypeView = (TextView) root.findViewById(2131296836);
            if (callTypeView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296836)));
            }
            final TextView statusView = (TextView) root.findViewById(2131296839);
            if (statusView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296839)));
            }
            final TextView flashView = (TextView) root.findViewById(2131296840);
            if (flashView == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(root.getResources().getResourceName(2131296840)));
            }
            // The root is cast to LinearLayout, so the layout's top element must be one. binding
            // is stored before any argument parsing, so onViewCreated and onResume can use it even
            // if parsing fails below.
            binding = new HomeBinding((LinearLayout) root, mainButton, mainButtonLayout, drainWarnView,
                    batteryView, timeView, volumeView, dateView, statusBoxView, myTalkgroupIdView,
                    myTalkgroupLabelView, networkStatusView, radioStatusView, systemNameView, targetIdView,
                    targetLabelView, callTypeView, statusView, flashView);

            PTTClientApplication application = (PTTClientApplication) requireActivity().getApplication();
            DeviceProfile keyMapper = application.keyMapper;
            // This runs before onViewCreated, so this is normally where the shared profile is
            // first created and stored.
            if (keyMapper == null) {
                keyMapper = new DeviceProfile();
                keyMapper.applyModelDefaults();
                application.keyMapper = keyMapper;
            }

            HomeBinding views = binding;
            final TextView networkStatusText = views.networkStatusText;
            final TextView radioStatusText = views.radioStatusText;
            final TextView systemNameText = views.systemNameText;
            final TextView targetIdText = views.targetIdText;
            final TextView callTypeText = views.callTypeText;
            final TextView targetLabelText = views.targetLabelText;
            final TextView myTalkgroupIdText = views.myTalkgroupIdText;
            final TextView myTalkgroupLabelText = views.myTalkgroupLabelText;
            final TextView volumeText = views.volumeText;
            final TextView statusText = views.statusText;
            final TextView statusBoxText = views.statusBoxText;
            final TextView flashText = views.flashText;
            final TextView timeText = views.timeText;
            final TextView dateText = views.dateText;
            final TextView batteryText = views.batteryText;

            Animation timeOut = new AlphaAnimation(0.0f, 1.0f);
            timeOut.setDuration(1000);
            timeOut.setStartOffset(20);
            timeOut.setRepeatMode(Animation.REVERSE);
            timeOut.setRepeatCount(Animation.INFINITE);

            // Get time (HH:mm) and date (MM/dd)
            String timeConstruct = String.format("%02d", Integer.parseInt(String.valueOf(Calendar
                                    .getInstance().get(Calendar.HOUR_OF_DAY))))
                            + ":" + String.format("%02d", Integer.parseInt(String.valueOf(Calendar
                                    .getInstance().get(Calendar.MINUTE))));
            // Calendar.MONTH counts from zero, hence the added 1. At 9:07 on March 5 this gives
            // "09:07" and "03/05". The battery text that follows gives "FULL:100" when plugged in
            // at level 100, "CHRG:45" when plugged in at 45, and "BATT:07" when unplugged at 7.
            String dateConstruct = String.format("%02d", Integer.parseInt(String.valueOf(Calendar
                            .getInstance().get(Calendar.MONTH))) + 1)
                    + "/" + String.format("%02d", Integer.parseInt(String.valueOf(Calendar
                            .getInstance().get(Calendar.DATE))));

            // Battery readout: FULL/CHRG while charging, BATT otherwise
            String batteryConstruct = (((PTTClientApplication) getActivity()
                            .getApplication()).batteryPlugged > 0 ? ((int) ((PTTClientApplication) getActivity()
                            .getApplication()).batteryLevel == 100 ? "FULL"
                            : "CHRG") : "BATT") + ":"
                            + String.format("%02d", Integer.parseInt(String.valueOf((int) ((PTTClientApplication) getActivity()
                            .getApplication()).batteryLevel)));

            // Missing arguments are treated as an empty bundle, so every lookup below falls back
            // to its default value.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }

            String netStatus;
            String radioStatus;
            String mySrc;
            String labelSrc;
            String statusMsg;
            String labelMsg;
            String sysNameLabel;
            String batteryLabel;
            String targetIndicator;
            String sysNumber;
            boolean networkRed, socketOnly, isShown;
            // Everything that reads arguments or application state runs inside this try. Any
            // exception is logged and the root is returned before the live-data observer is
            // attached, so the status views keep their inflated content.
            try {
                // Call data and status strings from the fragment arguments
                args.getString("message", "");
                args.getString("channelID", "");
                args.getString("zoneID", "");
                netStatus = args.getString("networkStatus", "");
                radioStatus = args.getString("radioStatus", "");
                mySrc = args.getString("myTGID", "");
                labelSrc = args.getString("myTGLabel", "");
                String scanSrc = args.getString("targetTGID", "");
                statusMsg = args.getString("displayMessage", "");
                // callSign starts as the application's pttMode text and labelMsg as its
                // accessCode. Both are replaced below only when a channel is selected. The first
                // letter of callSign picks the call type.
                String callSign = String.valueOf(((PTTClientApplication) getActivity()
                        .getApplication()).pttMode);
                labelMsg = String.valueOf(((PTTClientApplication) getActivity()
                        .getApplication()).accessCode);
                sysNameLabel = args.getString("systemName", "");
                batteryLabel = args.getString("currentVolume", "");
                networkRed = args.getBoolean("flashNetworkStatusRed", false);
                socketOnly = args.getBoolean("connectedTcpVoiceOnly", false);
                isShown = args.getBoolean("flashDisplayMessage", false);

                // Apply the themed text color
                int textColor = resolveThemeColor(requireContext(), 2130969456);
                networkStatusText.setTextColor(textColor);
                radioStatusText.setTextColor(textColor);
                systemNameText.setTextColor(textColor);
                targetIdText.setTextColor(textColor);
                callTypeText.setTextColor(textColor);
                targetLabelText.setTextColor(textColor);
                myTalkgroupIdText.setTextColor(textColor);
                myTalkgroupLabelText.setTextColor(textColor);
                volumeText.setTextColor(textColor);
                statusText.setTextColor(textColor);
                statusBoxText.setTextColor(textColor);
                timeText.setTextColor(textColor);
                dateText.setTextColor(textColor);
                batteryText.setTextColor(textColor);

                // Critical color overrides
                if (((PTTClientApplication) getActivity().getApplication()).batteryLevel
                        <= ((PTTClientApplication) getActivity().getApplication()).alertRangeHigh) {
                    batteryText.setTextColor(-256); // Color "Yellow"
                }
                if (((PTTClientApplication) getActivity().getApplication()).batteryLevel
                        <= ((PTTClientApplication) getActivity().getApplication()).alertRangeLow) {
                    batteryText.setTextColor(-65536); // Color "Red"
                }

                PTTClientApplication app = (PTTClientApplication) getActivity().getApplication();
                int selectedChannel = app.selectedChannel;
                // A negative selectedChannel keeps the pttMode call sign, the accessCode label and
                // the targetTGID argument as they are.
                if (selectedChannel >= 0) {
                    callSign = app.rxMode;
                    if (callSign == null) {
                        callSign = "";
                    }
                    String firstChar = (callSign.length() > 0)
                            ? callSign.substring(0, 1).toUpperCase() : "";

                    // A private call needs a 16-digit target. The digits of lastPeer are tried
                    // first, then the digits of the DNI. A value that still has a different
                    // length, or fails DniUtils.isValidDni, becomes "0".
                    if ("P".equals(firstChar)) {
                        // Private call: target is the peer's 16-digit ID, falling back to the DNI
                        labelMsg = String.valueOf(app.lastPeer);
                        String peer = app.lastPeer;
                        scanSrc = (peer != null) ? AppUtils.extractDigits(peer) : "";

                        if (scanSrc.length() != 16) {
                            String dni = app.getDni();
                            if (dni != null) {
                                // Keep only the digits
                                String dniDigits = AppUtils.extractDigits(dni);
                                if (dniDigits.length() == 16) {
                                    scanSrc = dniDigits;
                                }
                            }
                        }

                        if (scanSrc.length() == 16 && DniUtils.isValidDni(scanSrc)) {
                            // Resolve a display label for the ID
                            String global = CompatHolder.getInstance(requireContext())
                                    .getGlobalLabel(scanSrc);
                            labelMsg = (global == null || global.length() <= 0)
                                    ? AppUtils.formatUuid(scanSrc) : global;
                        } else {
                            scanSrc = String.valueOf(0);
                        }
                    } else {
                        // Other call types target the selected channel number, labelled with the
                        // received talkgroup name or, when that is null or empty, with lastPeer.
                        scanSrc = String.valueOf(selectedChannel);
                        String lastMessage = app.rxTalkgroupName;
                        labelMsg = (lastMessage == null || lastMessage.length() <= 0)
                                ? String.valueOf(app.lastPeer) : lastMessage;
                    }
                }

                // Call type label from the first character of the call sign
                String firstCallChar = (callSign.length() > 0)
                        ? callSign.substring(0, 1).toUpperCase() : "";
                // Only the first letter counts, upper-cased. For example, "group" gives "GROUP
                // CALL", and a letter not listed, or an empty call sign, gives an empty indicator.
                switch (firstCallChar) {
                    case "B" : // Broadcast
                        targetIndicator = "BROADCAST";
                        break;
                    case "G" : // Group
                        targetIndicator = "GROUP CALL";
                        break;
                    case "H" : // HAM Radio Patch
                        targetIndicator = "HAM RADIO PATCH";
                        break;
                    case "Z" : // GMRS Repeater Patch
                        targetIndicator = "GMRS REPEATER PATCH";
                        break;
                    case "P" : // Private
                        targetIndicator = "PRIVATE CALL";
                        break;
                    default:
                        targetIndicator = "";
                }

                // The private-call lookup is repeated to set sysNumber. If it fails, sysNumber
                // takes scanSrc, which is the checked ID or "0" when a channel is selected, and
                // the targetTGID argument otherwise.
                if ("P".equals(firstCallChar)) {
                    String peer = app.lastPeer;
                    sysNumber = (peer != null) ? AppUtils.extractDigits(peer) : "";
                    if (sysNumber.length() != 16) {
                        String dni = app.getDni();
                        if (dni != null) {
                            String dniDigits = AppUtils.extractDigits(dni);
                            if (dniDigits.length() == 16) {
                                sysNumber = dniDigits;
                            }
                        }
                    }
                    if (sysNumber.length() == 16 && DniUtils.isValidDni(sysNumber)) {
                        String global = CompatHolder.getInstance(requireContext())
                                .getGlobalLabel(sysNumber);
                        labelMsg = (global == null || global.length() <= 0)
                                ? AppUtils.formatUuid(sysNumber) : global;
                    } else {
                        sysNumber = scanSrc;
                    }
                } else {
                    sysNumber = scanSrc;
                }

            } catch (Exception s) {
                Log.d("ActivityLifecycleEvent", s.toString());
                return root;
            }

            // Short numeric target IDs are zero-padded to four digits
            if (sysNumber != null && !sysNumber.isEmpty()) {
                final String DIGITS = AppUtils.extractDigits(sysNumber);
                // Values with at most five digits and no hyphen are reformatted to at least four
                // digits: "42" becomes "0042" and "12345" stays "12345". Longer or hyphenated
                // values are kept. An empty digit string makes parseInt throw, which also leaves
                // the value unchanged.
                if (DIGITS.length() <= 5 && sysNumber.indexOf('-') < 0) {
                    try {
                        sysNumber = String.format("%04d", Integer.parseInt(DIGITS));
                    } catch (NumberFormatException e) {
                        // Not a number: keep the value as it is
                    }
                }
            } else {
                sysNumber = "";
            }

            // Volume status display
            String volumeLabel = "VOL:" + batteryLabel;

            // Push live data to the UI components
            MutableLiveData liveData = viewModel.liveData;
            // The observer is bound to the view lifecycle rather than to the fragment, so LiveData
            // removes it at onDestroyView and a recreated view gets a new one from the next
            // onCreateView.
            LifecycleOwner owner = getViewLifecycleOwner();
            if (owner == null) {
                throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
            }
            liveData.observe(owner, new HomeStatusUpdater(this, batteryText, batteryConstruct, keyMapper, timeText,
                    timeConstruct, dateText, dateConstruct, networkStatusText, netStatus, networkRed, socketOnly,
                    systemNameText, sysNameLabel, targetIdText, sysNumber, targetLabelText, labelMsg,
                    callTypeText, targetIndicator, myTalkgroupIdText, mySrc, myTalkgroupLabelText, labelSrc,
                    volumeText, volumeLabel, statusText, statusBoxText, statusMsg, isShown, flashText,
                    radioStatusText, radioStatus));

        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone, binding no longer points at its views; later callers such as
        // onResume check for null first.
        binding = null;
    }

    @Override
    public final void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Swallowing it means a pause without a matching registration does not crash the
            // fragment.
            requireContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered, ignore
        }
        super.onPause();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onResume() {
        super.onResume();

        // Refresh the system name if the binding already exists.
        if (binding != null) {
            // The system name is worked out again on every resume, so a server host set while the
            // fragment was paused shows up when the user returns.
            Bundle args = getArguments();
            String sysName = (args != null) ? args.getString("systemName", "") : "";
            binding.systemNameText.setText(resolveSystemName(sysName));
            binding.systemNameText.setTextColor(resolveThemeColor(requireContext(), 2130969456));

            updateBatteryWarning(binding);
        }

        // Receive status updates
        IntentFilter filter = new IntentFilter();
        // Only these five application-defined actions are delivered to the receiver.
        filter.addAction("net.jalrimex.android.pttclient.TX_START");
        filter.addAction("net.jalrimex.android.pttclient.TX_END");
        filter.addAction("net.jalrimex.android.pttclient.SOCKET_CONNECTED");
        filter.addAction("net.jalrimex.android.pttclient.SOCKET_CONNECTING");
        filter.addAction("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED");

        // From API 33 the platform requires runtime-registered receivers to declare whether they
        // are exported. These status broadcasts come from the app itself, so the receiver is not
        // exported; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(receiver, filter);
        }
    }
}
