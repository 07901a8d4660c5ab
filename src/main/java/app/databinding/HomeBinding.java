/*
 * Holds the already-found views of the fragment_home layout as final fields, so screen code can
 * reach each one directly. The class does no view lookup itself; its constructor only stores what
 * it is given.
 */
package app.databinding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of fragment_home. */
public final class HomeBinding {
    /**
     * The fields are final, so a binding is tied to one view tree, and a newly inflated layout
     * needs a new HomeBinding.
     */
    public final LinearLayout root;
    public final Button mainButton;
    public final FrameLayout mainButtonLayout;
    public final TextView drainWarnText;
    public final TextView batteryText;
    public final TextView timeText;
    public final TextView volumeText;
    public final TextView dateText;
    public final TextView statusBoxText;
    public final TextView myTalkgroupIdText;
    public final TextView myTalkgroupLabelText;
    public final TextView networkStatusText;
    public final TextView radioStatusText;
    public final TextView systemNameText;
    public final TextView targetIdText;
    public final TextView targetLabelText;
    public final TextView callTypeText;
    public final TextView statusText;
    public final TextView flashText;

    /**
     * The arguments are stored in the same order as the fields, with no null checks. Sixteen of
     * them are TextViews, so passing two in swapped order still compiles and only shows up as text
     * in the wrong place on screen.
     */
    public HomeBinding(LinearLayout root, Button mainButton, FrameLayout mainButtonLayout, TextView drainWarnText,
            TextView batteryText, TextView timeText, TextView volumeText, TextView dateText, TextView statusBoxText,
            TextView myTalkgroupIdText, TextView myTalkgroupLabelText, TextView networkStatusText,
            TextView radioStatusText, TextView systemNameText, TextView targetIdText, TextView targetLabelText,
            TextView callTypeText, TextView statusText, TextView flashText) {
        this.root = root;
        this.mainButton = mainButton;
        this.mainButtonLayout = mainButtonLayout;
        this.drainWarnText = drainWarnText;
        this.batteryText = batteryText;
        this.timeText = timeText;
        this.volumeText = volumeText;
        this.dateText = dateText;
        this.statusBoxText = statusBoxText;
        this.myTalkgroupIdText = myTalkgroupIdText;
        this.myTalkgroupLabelText = myTalkgroupLabelText;
        this.networkStatusText = networkStatusText;
        this.radioStatusText = radioStatusText;
        this.systemNameText = systemNameText;
        this.targetIdText = targetIdText;
        this.targetLabelText = targetLabelText;
        this.callTypeText = callTypeText;
        this.statusText = statusText;
        this.flashText = flashText;
    }
}
