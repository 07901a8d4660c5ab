/*
 * Turns a list of MessageRecord items into rows of five view types: outgoing and incoming
 * messages, outgoing and incoming alerts, and key deliveries. getView picks a layout for each
 * type, reuses a recycled view through the holder stored in its tag, and fills in text, timestamp
 * and, for outgoing rows, a status mark. Bodies typed dm or with no type go through
 * bindDecryptedText, which shows cached text, or a placeholder while a MessageDecryptTask is
 * started with the adapter, the message and its id. Positions outside the list get placeholder
 * results instead of exceptions.
 */
package app.ui;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.data.MessageRecord;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.jalrimex.android.pttclient.MessageThreadActivity;

public final class MessageThreadAdapter extends BaseAdapter {
    /**
     * The last non-null parent given to getView; it stays null until the first such call.
     */
    public ViewGroup parent;
    public final Context context;
    public final MessageThreadActivity activity;
    public final ArrayList items;
    /**
     * Maps a message id, as a Long, to the text shown for it; once an id is present, binding shows
     * that text and starts no task.
     */
    public final HashMap decryptedCache;
    /**
     * Ids whose decrypt task has already started, so a row that is bound again while waiting does
     * not start a second task.
     */
    public final HashSet pendingDecrypts;

    public MessageThreadAdapter(Context context, MessageThreadActivity activity, ArrayList list) {
        this.context = context;
        this.activity = activity;
        // Copies the given list, so later adds or removes in the caller's list do not shift the
        // positions here.
        this.items = new ArrayList(list);
        this.decryptedCache = new HashMap();
        this.pendingDecrypts = new HashSet();
    }

    /**
     * Reads an RSA public key from PEM text: the BEGIN and END markers and all whitespace are
     * removed, and the rest is Base64-decoded as an X.509 key spec. Null or empty input returns
     * null without logging. Any decode or key error is logged and also returns null.
     */
    public static PublicKey decodePublicKey(String str) {
        if(str != null && str.length() != 0) {
            try {
                String pem = str.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
                byte[] keyBytes = Base64.decode(pem, 0);
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            } catch(Exception e) {
                Log.w("MessageThreadAdapter", "decodePublicKey failed", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Takes seconds since the epoch and multiplies them by 1000 to get milliseconds. Zero or less
     * gives "". A time less than 86,400,000 ms (24 hours) before now is shown as HH:mm, and an
     * older one as MM/dd HH:mm, both in Locale.US. A future time also has a difference under that
     * limit, so it is shown as HH:mm.
     */
    public static String formatTimestamp(long seconds) {
        if(seconds <= 0) {
            return "";
        }
        long millis = seconds * 1000;
        if(System.currentTimeMillis() - millis < 86400000) {
            return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
        }
        return new SimpleDateFormat("MM/dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Each binding tags the view with the message id and turns off auto-links and link clicks,
     * because recycled views are rebound to other messages. The view then shows the cached text,
     * or "..." while the id is being decrypted, and at most one task is started per id.
     */
    public final void bindDecryptedText(TextView textView, MessageRecord message) {
        long id = message.id;
        textView.setTag(Long.valueOf(id));
        textView.setAutoLinkMask(0);
        textView.setMovementMethod(null);
        textView.setLinksClickable(false);
        // containsKey is checked rather than the stored value, so an id cached with a null value
        // still counts as done.
        if(this.decryptedCache.containsKey(Long.valueOf(id))) {
            textView.setText((CharSequence)this.decryptedCache.get(Long.valueOf(id)));
            return;
        }
        textView.setText("...");
        if(this.pendingDecrypts.contains(Long.valueOf(id))) {
            return;
        }
        this.pendingDecrypts.add(Long.valueOf(id));
        new MessageDecryptTask(this, message, id, 1).execute(new Void[0]);
    }

    /**
     * Valid positions run from 0 to size - 1. The overrides below return placeholders for any
     * other position.
     */
    public final boolean isValidPosition(int i) {
        return i >= 0 && i < this.items.size();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        if(!isValidPosition(i)) {
            return null;
        }
        return (MessageRecord)this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        if(!isValidPosition(i)) {
            // Long.MIN_VALUE stands for an out-of-range position.
            return Long.MIN_VALUE;
        }
        return ((MessageRecord)this.items.get(i)).id;
    }

    @Override
    public final int getItemViewType(int i) {
        if(!isValidPosition(i)) {
            // An out-of-range position counts as an incoming message.
            return 1;
        }
        MessageRecord messageRecord = (MessageRecord)this.items.get(i);
        // direction 1 is outgoing, and any other value is treated as incoming. Alerts are checked
        // first and give 2 or 3. key_delivery gives 4 in either direction, and everything else
        // gives 0 or 1; for example, direction 1 with msgType "dm" gives 0.
        boolean outgoing = messageRecord.direction == 1;
        if("alert".equals(messageRecord.msgType)) {
            return outgoing ? 2 : 3;
        }
        if("key_delivery".equals(messageRecord.msgType)) {
            return 4;
        }
        return outgoing ? 0 : 1;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if(!isValidPosition(i)) {
            if(view == null) {
                // A bare TextView fills an out-of-range position when there is no recycled view to
                // return.
                return new TextView(this.context);
            }
            return view;
        }
        if(viewGroup != null) {
            this.parent = viewGroup;
        }
        int itemViewType = getItemViewType(i);
        MessageRecord messageRecord = (MessageRecord)this.items.get(i);
        // The single check stands for status 1. Status 2 changes it to a double check, and any
        // other status to a bullet, in both outgoing branches below.
        String statusText = "\u2713";
        if(itemViewType != 0) {
            if(itemViewType != 2) {
                if(itemViewType != 3) {
                    if(itemViewType != 4) {
                        TwoTextHolder twoTextHolder;
                        // Type 1, an incoming message. A recycled view is trusted to carry this
                        // type's holder, because the view type separates layouts when views are
                        // recycled.
                        if(view == null) {
                            view = LayoutInflater.from(this.context).inflate(2131492951, viewGroup, false);
                            twoTextHolder = new TwoTextHolder();
                            twoTextHolder.firstView = (TextView)view.findViewById(2131296819);
                            twoTextHolder.secondView = (TextView)view.findViewById(2131296837);
                            view.setTag(twoTextHolder);
                        } else {
                            twoTextHolder = (TwoTextHolder)view.getTag();
                        }
                        twoTextHolder.firstView.setAutoLinkMask(0);
                        twoTextHolder.secondView.setText(formatTimestamp(messageRecord.timestamp));
                        String kind = messageRecord.msgType;
                        // Bodies typed dm, or with a null or empty type, are decrypted; any other
                        // type shows body as it is.
                        if("dm".equals(kind) || kind == null || kind.isEmpty()) {
                            bindDecryptedText(twoTextHolder.firstView, messageRecord);
                        } else {
                            twoTextHolder.firstView.setText(messageRecord.body);
                        }
                        view.setFocusable(true);
                        view.setFocusableInTouchMode(false);
                        return view;
                    }
                    TextPairHolder textPairHolder;
                    if(view == null) {
                        view = LayoutInflater.from(this.context).inflate(2131492952, viewGroup, false);
                        textPairHolder = new TextPairHolder();
                        textPairHolder.firstView = (TextView)view.findViewById(2131296819);
                        textPairHolder.secondView = (TextView)view.findViewById(2131296837);
                        view.setTag(textPairHolder);
                    } else {
                        textPairHolder = (TextPairHolder)view.getTag();
                    }
                    String keyPrefix = messageRecord.body;
                    if(keyPrefix == null) {
                        keyPrefix = "";
                    }
                    // Key rows show at most the first 8 characters of the body. A 20-character key
                    // shows its first 8, and a null body shows only the label.
                    if(keyPrefix.length() > 8) {
                        keyPrefix = keyPrefix.substring(0, 8);
                    }
                    // Here direction 0 reads as received and any other value as delivered.
                    if(messageRecord.direction == 0) {
                        textPairHolder.firstView.setText("Key received: " + keyPrefix);
                    } else {
                        textPairHolder.firstView.setText("Key delivered: " + keyPrefix);
                    }
                    textPairHolder.secondView.setText(formatTimestamp(messageRecord.timestamp));
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(false);
                    return view;
                }
                AlertRowHolder alertRowHolder;
                if(view == null) {
                    view = LayoutInflater.from(this.context).inflate(2131492949, viewGroup, false);
                    alertRowHolder = new AlertRowHolder();
                    alertRowHolder.firstView = (TextView)view.findViewById(2131296819);
                    alertRowHolder.secondView = (TextView)view.findViewById(2131296837);
                    // The incoming alert layout has no status view, so thirdView stays null.
                    alertRowHolder.thirdView = null;
                    view.setTag(alertRowHolder);
                } else {
                    alertRowHolder = (AlertRowHolder)view.getTag();
                }
                String sender = messageRecord.getPeerId();
                alertRowHolder.firstView.setText("\u26a0 ALERT from " + sender);
                alertRowHolder.secondView.setText(formatTimestamp(messageRecord.timestamp));
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                return view;
            }
            AlertRowHolder sentAlertHolder;
            if(view == null) {
                view = LayoutInflater.from(this.context).inflate(2131492950, viewGroup, false);
                sentAlertHolder = new AlertRowHolder();
                sentAlertHolder.firstView = (TextView)view.findViewById(2131296819);
                sentAlertHolder.secondView = (TextView)view.findViewById(2131296837);
                sentAlertHolder.thirdView = (TextView)view.findViewById(2131296811);
                view.setTag(sentAlertHolder);
            } else {
                sentAlertHolder = (AlertRowHolder)view.getTag();
            }
            sentAlertHolder.firstView.setText("ALERT sent");
            sentAlertHolder.secondView.setText(formatTimestamp(messageRecord.timestamp));
            TextView alertStatusView = sentAlertHolder.thirdView;
            // The status mark is set only when the layout supplied that view.
            if(alertStatusView != null) {
                int state = messageRecord.status;
                if(state != 1) {
                    if(state == 2) {
                        statusText = "\u2713\u2713";
                    } else {
                        statusText = "\u2022";
                    }
                }
                alertStatusView.setText(statusText);
            }
            view.setFocusable(true);
            view.setFocusableInTouchMode(false);
            return view;
        }
        // Type 0, an outgoing message, is reached when none of the checks above matched. It reuses
        // views in the same way and adds a status mark.
        SentMessageViews sentMessageViews;
        if(view == null) {
            view = LayoutInflater.from(this.context).inflate(2131492953, viewGroup, false);
            sentMessageViews = new SentMessageViews();
            sentMessageViews.textView = (TextView)view.findViewById(2131296819);
            sentMessageViews.timeView = (TextView)view.findViewById(2131296837);
            sentMessageViews.statusView = (TextView)view.findViewById(2131296811);
            view.setTag(sentMessageViews);
        } else {
            sentMessageViews = (SentMessageViews)view.getTag();
        }
        // Auto-linking is turned off here as well, so bodies shown without decryption also get no
        // links.
        sentMessageViews.textView.setAutoLinkMask(0);
        sentMessageViews.timeView.setText(formatTimestamp(messageRecord.timestamp));
        TextView statusView = sentMessageViews.statusView;
        int state = messageRecord.status;
        if(state != 1) {
            if(state == 2) {
                statusText = "\u2713\u2713";
            } else {
                statusText = "\u2022";
            }
        }
        statusView.setText(statusText);
        String kind = messageRecord.msgType;
        if("dm".equals(kind) || kind == null || kind.isEmpty()) {
            bindDecryptedText(sentMessageViews.textView, messageRecord);
        } else {
            sentMessageViews.textView.setText(messageRecord.body);
        }
        // Every row type ends up focusable, but not focusable in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        return view;
    }

    @Override
    public final int getViewTypeCount() {
        // Must cover the values 0 to 4 that getItemViewType returns; a new type needs this count
        // raised.
        return 5;
    }
}
