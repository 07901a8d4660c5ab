/*
 * Keeps one device's hardware key codes, PTT broadcast actions, text sizes, tone volume and an
 * optional config file URI. The constructor fills generic defaults, and applyModelDefaults
 * overwrites some of them when Build.MODEL exactly matches one of a fixed set of model names.
 * hasPtt and isPttKey then answer from those fields. Until applyModelDefaults runs, hasHardwarePtt
 * is FALSE and pttKeyCode is 0, so isPttKey returns false for every key.
 */
package app.ptt;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import host.TaskHost;

public final class DeviceProfile implements TaskHost {
    /**
     * Static, so the warning in hasPtt is logged at most once for all instances together, not once
     * per profile.
     */
    public static boolean loggedUnverifiedPtt = false;
    public Uri configUri;
    /**
     * Boxed, yet hasPtt unboxes it on return, so it must stay non-null or hasPtt throws
     * NullPointerException.
     */
    public Boolean hasHardwarePtt;
    public int backKeyCode;
    public int centerKeyCode;
    public int dniTextSize;
    public int dpadDownKeyCode;
    public int dpadUpKeyCode;
    public int emergencyKeyCode;
    public int toneVolume;
    public int largeTextSize;
    public int smallTextSize;
    public int primaryKeyCode;
    public int pttAltKeyCode;
    public int pttAltKeyCode2;
    /**
     * 0 means no PTT key; isPttKey never matches while it is 0.
     */
    public int pttKeyCode;
    public Boolean pttEnabled;
    public String pttDownAction;
    public String pttUpAction;
    public int secondaryKeyCode;
    public int textSize;
    public int sideUpKeyCode;
    public Boolean unknownModel;
    public int volumeDownKeyCode;
    public int volumeUpKeyCode;

    /**
     * These defaults apply to any model. The text sizes rank small 15, normal 20, dni 30 and large
     * 40, and key code fields not set here start at 0.
     */
    public DeviceProfile() {
        this.pttAltKeyCode = 3;
        this.pttAltKeyCode2 = 5;
        this.pttDownAction = "android.intent.action.PTT.down";
        this.pttUpAction = "android.intent.action.PTT.up";
        this.textSize = 20;
        this.smallTextSize = 15;
        this.largeTextSize = 40;
        this.dniTextSize = 30;
        this.hasHardwarePtt = Boolean.FALSE;
        this.pttEnabled = Boolean.FALSE;
        this.unknownModel = Boolean.FALSE;
        this.toneVolume = 60;
        this.configUri = null;
    }

    /**
     * Returns hasHardwarePtt. The only side effect is the one-time warning, which fires only when
     * the device model matches the named one, pttKeyCode is 0 and the static flag is still unset.
     */
    public final boolean hasPtt() {
        // The XP3800 profile has no PTT key code yet; warn about it once.
        if ("XP3800".equals(Build.MODEL)
                && this.pttKeyCode == 0
                && !loggedUnverifiedPtt) {
            loggedUnverifiedPtt = true;
            Log.w("DeviceProfile",
                    "XP3800: HARDWARE_BUTTON_ID_PTT not verified on hardware (0)");
        }
        return this.hasHardwarePtt;
    }

    /**
     * Each call first resets the primary, emergency, back and center key codes and both PTT
     * actions, and the matched case then overrides some of them. Other fields are not reset, so
     * they keep earlier values unless the case assigns them.
     */
    public final void applyModelDefaults() {
        this.primaryKeyCode = 82;
        this.emergencyKeyCode = 5;
        this.backKeyCode = 4;
        this.centerKeyCode = 23;
        this.pttDownAction = "android.intent.action.PTT.down";
        this.pttUpAction = "android.intent.action.PTT.up";
        String str = Build.MODEL;
        // The String switch compares with equals, so the match is exact and case-sensitive; a
        // model that is not listed falls to default.
        switch (str) {
            case "T310":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.backKeyCode = 4;
                this.pttKeyCode = 141;
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 20;
                this.dpadUpKeyCode = 19;
                this.primaryKeyCode = 137;
                this.pttAltKeyCode = 5;
                this.pttAltKeyCode2 = 3;
                return;
            case "TELO_TE390":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.pttKeyCode = 266;
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                return;
            case "RT4":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.backKeyCode = 4;
                this.pttKeyCode = 276;
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 20;
                this.dpadUpKeyCode = 19;
                // smallTextSize is not set here, so it stays 15, equal to textSize.
                this.textSize = 15;
                this.largeTextSize = 30;
                this.pttAltKeyCode = 5;
                this.pttAltKeyCode2 = 3;
                return;
            case "RT5":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                // This case moves emergencyKeyCode from 5 to 134. It uses 22 and 21 for the dpad
                // down and up fields where other cases use 20 and 19.
                this.emergencyKeyCode = 134;
                this.backKeyCode = 23;
                this.pttKeyCode = 230;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 22;
                this.dpadUpKeyCode = 21;
                return;
            case "Ex-Handy 209":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.backKeyCode = 4;
                this.secondaryKeyCode = 82;
                this.pttKeyCode = 228;
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 20;
                this.dpadUpKeyCode = 19;
                this.configUri = Uri.parse("file:///storage/sdcard0/Download/freeptt.ovpn");
                return;
            case "XP5700":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.backKeyCode = 4;
                this.secondaryKeyCode = 82;
                this.pttKeyCode = 230;
                // These vendor actions replace the defaults for this model only; the next call
                // resets them at the top before matching.
                this.pttDownAction = "com.sonim.intent.action.PTT_KEY_DOWN";
                this.pttUpAction = "com.sonim.intent.action.PTT_KEY_UP";
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 20;
                this.dpadUpKeyCode = 19;
                this.pttAltKeyCode = 5;
                this.pttAltKeyCode2 = 3;
                this.textSize = 17;
                this.smallTextSize = 13;
                this.largeTextSize = 33;
                this.dniTextSize = 22;
                this.configUri = Uri.parse("file:///storage/sdcard1/Download/freeptt.ovpn");
                this.centerKeyCode = 66;
                return;
            case "XP3800":
                this.hasHardwarePtt = Boolean.TRUE;
                this.pttEnabled = Boolean.TRUE;
                this.backKeyCode = 4;
                this.secondaryKeyCode = 82;
                // With hasHardwarePtt TRUE and pttKeyCode 0, hasPtt returns true but isPttKey
                // returns false for every key, including 0.
                this.pttKeyCode = 0;
                this.pttDownAction = "android.intent.action.PTT.down";
                this.pttUpAction = "android.intent.action.PTT.up";
                this.sideUpKeyCode = 277;
                this.volumeDownKeyCode = 25;
                this.volumeUpKeyCode = 24;
                this.dpadDownKeyCode = 20;
                this.dpadUpKeyCode = 19;
                this.pttAltKeyCode = 5;
                this.pttAltKeyCode2 = 3;
                this.textSize = 17;
                this.smallTextSize = 13;
                this.largeTextSize = 33;
                return;
            default:
                // hasHardwarePtt and pttEnabled stay FALSE for unknown models. toneVolume rises
                // from 60 to 75.
                this.unknownModel = Boolean.TRUE;
                this.toneVolume = 75;
                return;
        }
    }

    /**
     * Calls hasPtt first, so it can trigger the one-time warning, and pttKeyCode is read only if
     * that returns true. Example: with hardware PTT and pttKeyCode 141, isPttKey(141) is true and
     * isPttKey(24) is false.
     */
    public final boolean isPttKey(int i) {
        int pttKeyCode;
        return this.hasPtt() && (pttKeyCode = this.pttKeyCode) != 0 && i == pttKeyCode;
    }
}
