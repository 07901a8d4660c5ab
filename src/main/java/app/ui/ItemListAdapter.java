package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.keys.KeyEntry;
import app.chip.ChipCheckedListener;
import app.model.KeyRecord;
import model.ToneKeys;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.ManageVolumesActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.R;

/**
 * One adapter serving three modes; each override switches on mode and casts source and context to
 * that mode's types.
 */
public final class ItemListAdapter extends BaseAdapter {
    /**
     * 0 lists key entries, 1 lists tone volume settings, 2 lists profiles; fixed by whichever
     * constructor ran.
     */
    public final int mode;

    /**
     * The item list in modes 0 and 2, starting empty; the activity itself in mode 1. It is public
     * and not final, so the owning screen can fill or replace it.
     */
    public Object source;
    /**
     * The activity in modes 0 and 2, but the array of tone names in mode 1, where it decides the
     * row count.
     */
    public final Object context;

    public ItemListAdapter(final KeyInventoryActivity activity) {
        mode = 0;
        source = new ArrayList<KeyEntry>();
        context = activity;
    }

    public ItemListAdapter(final ManageVolumesActivity activity) {
        mode = 1;
        source = activity;
        context = ToneKeys.ALL;
    }

    public ItemListAdapter(final ProfileListActivity activity) {
        mode = 2;
        context = activity;
        source = new ArrayList<KeyRecord>();
    }

    @Override
    public final int getCount() {
        switch (mode) {
            case 0:
                return ((ArrayList<KeyEntry>) source).size();
            case 1:
                // Mode 1 has one row per tone name, so the count follows ToneKeys.ALL rather than
                // the volume map's contents.
                return ((String[]) context).length;
            default:
                return ((ArrayList<KeyRecord>) source).size();
        }
    }

    @Override
    public final Object getItem(final int position) {
        switch (mode) {
            case 0:
                return ((ArrayList<KeyEntry>) source).get(position);
            case 1:
                return ((String[]) context)[position];
            default:
                return ((ArrayList<KeyRecord>) source).get(position);
        }
    }

    @Override
    public final long getItemId(final int position) {
        switch (mode) {
            case 0:
                return position;
            case 1:
                return position;
            default:
                // Profiles use their timestamp as row id, so an id follows its profile rather than
                // its position; two profiles with the same timestamp would share an id.
                return ((ArrayList<KeyRecord>) source).get(position).timestamp;
        }
    }

    @Override
    @android.annotation.SuppressLint("SetTextI18n")
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        switch (mode) {
            case 0:
                View convertView1 = convertView;
                // A recycled row is reused and only a null convertView is inflated; the texts
                // below are always rewritten, so no old row content remains.
                if (convertView1 == null)
                    convertView1 = LayoutInflater.from((KeyInventoryActivity) context).inflate(R.layout.item_key, parent, false);
                final KeyEntry item = ((ArrayList<KeyEntry>) source).get(position);
                final TextView tvLabel = convertView1.findViewById(R.id.tv_key_label);
                final TextView tvSubtitle = convertView1.findViewById(R.id.tv_key_subtitle);
                // An empty label falls back to the key id, so the title is never blank unless both
                // are empty.
                final String displayName = item.label.length() > 0 ? item.label : item.keyId;
                tvLabel.setText(displayName);
                final long now = System.currentTimeMillis();
                final String expiry;
                // Only a positive expiresAt shows a date: "Until" with month/day/year and 24-hour
                // time in the device's time zone, plus " — EXPIRED" when isExpired(now). Zero or
                // negative shows "No expiry".
                if (item.expiresAt > 0L) {
                    expiry = "Until " + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).format(new Date(item.expiresAt))
                            + (item.isExpired(now) ? " — EXPIRED" : "");
                } else {
                    expiry = "No expiry";
                }
                tvSubtitle.setText(item.keyId + " — " + expiry);
                convertView1.setFocusable(true);
                convertView1.setFocusableInTouchMode(false);
                return convertView1;
            case 1:
                final ManageVolumesActivity vActivity = (ManageVolumesActivity) source;
                View sRow = convertView;
                final SettingsRowHolder holder;
                // Views are looked up once at inflation and cached in the row tag; recycled rows
                // fetch them from the tag. The seek bar step of 1 is set only then.
                if (sRow == null) {
                    sRow = LayoutInflater.from(vActivity).inflate(R.layout.list_item_volume_setting, parent, false);
                    holder = new SettingsRowHolder();
                    holder.label = sRow.findViewById(R.id.setting_label);
                    holder.checkBox = sRow.findViewById(R.id.setting_checkbox);
                    holder.seekBar = sRow.findViewById(R.id.setting_seekbar);
                    holder.seekBar.setKeyProgressIncrement(1);
                    sRow.setTag(holder);
                } else {
                    holder = (SettingsRowHolder) sRow.getTag();
                }
                final String tone = ((String[]) context)[position];
                // Each tone's config holds the level at index 0 and an on flag at index 1, where
                // nonzero means on. A tone missing from volumeMap gives null, which shows
                // unchecked at level 5.
                int[] config = (int[]) vActivity.volumeMap.get(tone);
                // Listeners are cleared before setChecked and setProgress because a recycled row
                // still carries the previous tone's listeners, which would write these new values
                // into the wrong config array.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.seekBar.setOnSeekBarChangeListener(null);
                String label;
                // Known tone names get readable labels; any other name is shown as it is.
                switch (tone) {
                    case "TONE_PTT_RX_BEGIN": label = "RX start chirp";        break;
                    case "TONE_PTT_INTERRUPT": label = "PTT busy / interrupt";  break;
                    case "TONE_PTT_TX_BEGIN_ENCRYPTED": label = "TX start — encrypted"; break;
                    case "TONE_PTT_TX_BEGIN_UNENCRYPTED": label = "TX start — unencrypted"; break;
                    case "TONE_PTT_TX_DENIED": label = "PTT denied / busy";     break;
                    case "TONE_SOCKET_DISCONNECT": label = "Radio disconnected"; break;
                    case "TONE_ALERT_RX": label = "Inbound alert";          break;
                    case "TONE_ALERT_TX_CONFIRM": label = "Alert sent confirm";  break;
                    case "TONE_ALERT_REMINDER": label = "Alert reminder";       break;
                    case "TONE_DM_REMINDER": label = "Message reminder";      break;
                    case "TONE_PTT_RX_END": label = "RX end chirp";          break;
                    case "TONE_PTT_TX_END": label = "TX end chirp";          break;
                    case "TONE_SCAN_ON": label = "Scan enabled";           break;
                    case "TONE_SCAN_OFF": label = "Scan disabled";          break;
                    case "TONE_DM_RX": label = "Message received";         break;
                    default: label = tone;                               break;
                }
                holder.label.setText(label);
                holder.checkBox.setChecked(config != null && config[1] != 0);
                holder.seekBar.setProgress(config != null ? config[0] : 5);
                // The new listeners are given this tone's own config array, attached only after
                // the row shows its values so those setup calls trigger no writes.
                holder.checkBox.setOnCheckedChangeListener(new ChipCheckedListener(1, config));
                holder.seekBar.setOnSeekBarChangeListener(new SeekBarListener(0, config));
                return sRow;
            default:
                final ProfileListActivity pActivity = (ProfileListActivity) context;
                View pRow = convertView;
                if (pRow == null)
                    pRow = LayoutInflater.from(pActivity).inflate(R.layout.item_profile, parent, false);
                final KeyRecord profile = ((ArrayList<KeyRecord>) source).get(position);
                final TextView tvPName = pRow.findViewById(R.id.tv_profile_name);
                final TextView tvActive = pRow.findViewById(R.id.tv_profile_active);
                // A profile whose flag is set gets " [DEFAULT]" appended to its name.
                tvPName.setText(profile.flag ? profile.payload + " [DEFAULT]" : profile.payload);
                final long activeTs = pActivity.profileController.getActiveProfileId();
                // The active marker shows on the row whose timestamp equals the active profile id,
                // read again for each row drawn, so timestamps act as profile ids.
                tvActive.setVisibility(profile.timestamp == activeTs ? View.VISIBLE : View.GONE);
                return pRow;
        }
    }
}
