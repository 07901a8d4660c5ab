/*
 * Shows each MessageRecord as a text row with time, peer and body, grey once read and sized by the
 * device profile. On an unrecognised device model each row tap gets a MessageClickListener, which
 * uses this adapter's helper to mark messages read and to delete them. The helper is rebuilt on
 * every getView call, so it stays null until the first row is drawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.compat2.PttDatabase;
import app.ptt.DeviceProfile;
import app.data.MessageRecord;
import app.util2.AppUtils;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;

/**
 * Lists text messages; on some device models a click opens the message menu.
 */
public final class TextMessageAdapter extends BaseAdapter {
    public final ArrayList<MessageRecord> messages;
    public final Context context;
    /**
     * Replaced on each getView call, with the application's server URL as system id override; read
     * by MessageClickListener and DialogClickHandler.
     */
    public PttDatabase helper;
    public final DeviceProfile prefs = new DeviceProfile();


    public TextMessageAdapter(Context context, ArrayList<MessageRecord> messages) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Context context = this.context;

        if (convertView == null) {
            LayoutInflater layoutInflator = LayoutInflater.from(context);
            convertView = layoutInflator.inflate(R.layout.message_item, parent, false);
        }
        // Recomputed for each row before textSize and unknownModel are read below.
        prefs.applyModelDefaults();

        PTTClientApplication appX = (PTTClientApplication) context.getApplicationContext();
        helper = new PttDatabase(context, appX, 0);
        String serverUrl = appX.serverUrl;

        // A null server URL is stored as an empty string instead of null.
        if (serverUrl == null) serverUrl = "";
        helper.systemIdOverride = serverUrl;
        final int pos = position;
        TextView message = (TextView) convertView.findViewById(R.id.message_item_messagetext);
        MessageRecord item = messages.get(position);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");

        // Timestamps are seconds and Date takes milliseconds; a stored 90 becomes 90000 ms.
        long mst = item.timestamp * 1000L;
        String dni = item.getPeerId();

        // The peer line shows the formatted digits of the peer id when present, otherwise the
        // thread id padded to four digits, so 7 prints as 0007.
        message.setText(sdf.format(new Date(mst)) + " TYPE: ALERT"
                + "\nPEER: " + (dni != null && dni.length() > 0
                ? AppUtils.formatUuid(AppUtils.extractDigits(dni))
                : String.format("%04d", item.threadId))
                + "  " + "\n" + item.body);

        if (item.readIndicator > 0)
            message.setTextColor(Color.GRAY);
        else
            message.setTextColor(Color.WHITE);
        // Text size for this device model
        message.setTextSize(prefs.textSize);
        // Unknown models override the profile size with 35, and only they get a click listener; on
        // known models a tap does nothing here.
        if (prefs.unknownModel) {
            message.setTextSize(35);
            convertView.setOnClickListener(new MessageClickListener(this, pos, item, parent));
        }
        return convertView;
    }
}
