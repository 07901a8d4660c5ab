/*
 * One click listener that does one of three jobs, chosen by mode. Mode 0 passes a ContactEntry to
 * the contact adapter's select listener, and mode 1 opens a conversation for a message row. Any
 * other mode saves the theme picked in a RadioGroup to the profile's row, applies it at once when
 * that profile is active, and then opens MainActivity and closes the theme screen. owner and
 * payload must have the types that the chosen mode casts them to.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.data.ContactEntry;
import app.data.MessageRecord;
import app.model.ProfileSettings;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.ProfileThemeActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final Object owner;
    public final Object payload;
    /**
     * A mismatch between mode and the types of owner or payload throws ClassCastException on the
     * first click, not at construction.
     */
    public final int mode;

    public ClickDispatcher(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch(mode) {
            case 0:
                ContactListAdapter contactListAdapter = (ContactListAdapter)this.owner;
                ItemSelectListener itemSelectListener = (ItemSelectListener)contactListAdapter.menuHelper;
                // With no menuHelper set, the click is dropped.
                if(itemSelectListener != null) {
                    itemSelectListener.onItemSelected((ContactEntry)this.payload);
                }

                break;
            case 1:
                MessageStore messageListAdapter = (MessageStore)this.owner;
                // Without a pendingHolder, there is nothing to open a conversation with, so the
                // click does nothing.
                if(messageListAdapter.pendingHolder != null) {
                    ConversationViewHolder conversationViewHolder = (ConversationViewHolder)this.payload;
                    String peer = conversationViewHolder.lastPreview;
                    MessageRecord messageForHolder = messageListAdapter.getMessageForHolder(conversationViewHolder);
                    // A non-empty lastPreview is used as the peer. The row's stored message is
                    // reused if its peer matches; otherwise a new MessageRecord carrying only that
                    // peer is opened. For example, lastPreview "abc" against a stored message for
                    // "xyz" opens a new record for "abc". An empty preview falls back to the
                    // stored message, if there is one.
                    if(peer != null && peer.length() != 0) {
                        if(messageForHolder != null && peer.equals(messageForHolder.getPeerId())) {
                            messageListAdapter.pendingHolder.openConversation(messageForHolder);
                        } else {
                            MessageRecord messageRecord = new MessageRecord();
                            messageRecord.setPeer(peer);
                            messageListAdapter.pendingHolder.openConversation(messageRecord);
                        }
                    } else if(messageForHolder != null) {
                        messageListAdapter.pendingHolder.openConversation(messageForHolder);
                    }
                }

                break;
            default:
                ProfileThemeActivity profileThemeActivity = (ProfileThemeActivity)this.owner;
                RadioGroup radioGroup = (RadioGroup)this.payload;
                int none = ProfileThemeActivity.NONE;
                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                String theme = "dark";
                // A checked id other than the two matched here, including -1 when no button is
                // checked, keeps "dark".
                if(checkedRadioButtonId == 2131296676) {
                    theme = "light";
                } else if(checkedRadioButtonId == 2131296675) {
                    theme = "follow_system";
                }
                ProfileSettings profileController = profileThemeActivity.profileController;
                long profileId = profileThemeActivity.profileId;
                // The normalized value is the one that is both written and applied, so the
                // database and the live theme agree.
                String storedTheme = ProfileSettings.normalizeTheme(theme);
                // Locking on dbHelper makes this write wait for any other code that holds the same
                // lock. The finally block closes the database even if update throws.
                synchronized(profileController.dbHelper) {
                    SQLiteDatabase writableDatabase = profileController.dbHelper.getWritableDatabase();
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("theme", storedTheme);
                        // Only the row whose _id equals profileId changes; an id that matches no
                        // row updates nothing.
                        writableDatabase.update("profiles", contentValues, "_id = ?", new String[]{String.valueOf(profileId)});
                    } finally {
                        writableDatabase.close();
                    }
                }
                // A profile that is not active keeps the new theme stored without it being applied
                // now.
                if(profileId == profileController.getActiveProfileId()) {
                    ProfileSettings.applyTheme(storedTheme);
                }
                Toast.makeText(profileThemeActivity, "Theme saved", 0).show();
                Intent intent = new Intent(profileThemeActivity, MainActivity.class);
                intent.addFlags(603979776);
                profileThemeActivity.startActivity(intent);
                // finish comes after startActivity, so the theme screen does not stay behind
                // MainActivity.
                profileThemeActivity.finish();

                break;
        }
    }
}
