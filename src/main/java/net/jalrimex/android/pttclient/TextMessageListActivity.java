/*
 * Shows the text messages stored in PttDatabase and acts on the selected row through key releases.
 * Every key event first finds the selected message's position in rows and stores it in
 * selectionIndex. A release of left, right or Menu then marks messages read or deletes the row,
 * depending on how long the key was held, and afterwards reloads the list and posts a
 * ScrollToSelectionRunnable to restore the position. A release of the PTT or centre key on a row
 * with a positive threadId emits an "affiliate" event on the application socket together with the
 * encoded RSA public key, then closes the screen.
 */
package net.jalrimex.android.pttclient;

import app.compat.CompatUtils;

import app.ui.ScrollToSelectionRunnable;
import app.ui.TextMessageAdapter;

import app.compat2.PttDatabase;

import app.data.MessageRecord;

import app.ptt.DeviceProfile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class TextMessageListActivity extends AppCompatActivity {

    public final String logTag = "DialerActivity";
    public final DeviceProfile keys = new DeviceProfile();
    public Vibrator vibe;
    public PttDatabase db;
    public ListView listView;
    public TextView title;
    public Window window;

    /**
     * selectionIndex is a position in rows that persists across reloads and resumes; it is set
     * from the selected item and lowered after a delete.
     */
    public int selectionIndex = 0;
    public ArrayList<MessageRecord> contacts;
    /**
     * rows is the list handed to the adapter and is replaced with a new list on each reload.
     */
    public ArrayList<MessageRecord> rows = new ArrayList<MessageRecord>();

    public TextMessageListActivity() {
        new OkHttpClient();
        new Handler();
        new ArrayList<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The database must exist before the message list is read below and in onResume.
        db = new PttDatabase(this, ((PTTClientApplication) getApplication()), 0);

        keys.applyModelDefaults();
        setContentView(R.layout.message_list);
        title = (TextView) findViewById(R.id.title);
        title.setText(((PTTClientApplication) getApplication()).serverAddress);
        title.setTextSize(10);
        window = this.getWindow();
        // On recognised models the window ignores touch, so the list is driven by keys alone;
        // unknown models keep touch input.
        if (!keys.unknownModel) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        Log.d("Reading: ", "Reading all contacts..");
        ArrayList<MessageRecord> cn = db.getTextMessages();
        contacts = cn;

        for (MessageRecord cn_i : cn) {

            rows.add(cn_i);
        }


        listView = (ListView) findViewById(R.id.list_view);
        if (!keys.unknownModel) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setItemsCanFocus(true);
            listView.setHapticFeedbackEnabled(true);
            listView.clearFocus();
            // The index is captured for the posted runnable; post queues it, so it runs after
            // setAdapter below has filled the list.
            final int currentIndex = selectionIndex;
            listView.post(new ScrollToSelectionRunnable(this, currentIndex, 0));
        }

        TextMessageAdapter adapter = new TextMessageAdapter(getApplicationContext(), rows);
        listView.setAdapter(adapter);

        listView.setBackgroundColor(Color.BLACK);

    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(logTag, "onKeyDown " + event);

        // getSelectedItem returns null when no row is selected, for example in touch mode, and
        // selectionIndex then keeps its old value.
        MessageRecord selectedContact = (MessageRecord) listView.getSelectedItem();
        if (selectedContact != null) {

            // remember the position of the selected message in the list
            int i = 0;
            for (MessageRecord item : rows) {

                // If two rows share an id, the later position wins.
                if (selectedContact.id == item.id) selectionIndex = i;

                i++;
            }
        }


        Log.d(logTag, "onKeyDown-selectionIndex " + selectionIndex);

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MENU) {

            // Held keys deliver repeated downs sharing the first down time, so elapsed grows with
            // each repeat; a repeat at 1600 ms passes the 1500 ms threshold and gives a 50 ms buzz
            // as long-press feedback, while the first down has elapsed 0.
            long elapsed = event.getEventTime() - event.getDownTime();
            Log.d(logTag, "onKeyDown ELAPSED " + elapsed);

            if (elapsed > 1500) {

                //vibrate tone
                try {
                    if (((PTTClientApplication) getApplication()).isVibrationAllowed()) {
                        // Vibrates only when the ringer is not silent. Any failure is ignored so
                        // key handling goes on.
                        vibe.vibrate(50);
                    }
                } catch (Exception e) {
                    //do nothing
                }


            }

        }


        // All key downs, Back included, are consumed, so Back takes effect only on release.
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {

        Log.d(logTag, "onKeyUp " + event);

        MessageRecord selectedContact = (MessageRecord) listView.getSelectedItem();
        if (selectedContact != null) {

            // remember the position of the selected message in the list
            int i = 0;
            for (MessageRecord item : rows) {

                if (selectedContact.id == item.id) selectionIndex = i;

                i++;
            }
        }


        Log.d(logTag, "onKeyUp-selectionIndex " + selectionIndex);


        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "KeyEvent-KEYCODE_BACK");
            // finish does not return from the method, so the checks below still run for the Back
            // key.
            finish();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MENU) {

            // Without a selected row there is nothing to mark or delete, and the list is not
            // reloaded.
            if (selectedContact == null) return true;

            long elapsed = event.getEventTime() - event.getDownTime();
            Log.d(logTag, "onKeyUp ELAPSED " + elapsed);

            // Menu held over 1500 ms marks every message read; a shorter Menu release changes
            // nothing but still reloads the list.
            if (keyCode == KeyEvent.KEYCODE_MENU) {

                if (elapsed > 1500) {

                    try {
                        db.markAllMessagesRead();
                    } catch(NullPointerException ex){
                        //DO NOTHING
                    }
                }


            } else if (elapsed > 1500 && selectedContact.readIndicator > 0) {

                // Left or right held over 1500 ms on a row whose readIndicator is above 0 deletes
                // that row, matched on both its id and the current system id; a shorter press, or
                // readIndicator 0, marks the row read instead.
                SQLiteDatabase database;

                String reg_table_name = "textmessages";
                String reg_id = "id";
                String sysid = "system_id";


                try {
                    // Get writable database
                    database = db.getWritableDatabase();

                    // Delete the message row
                    database.delete(reg_table_name, reg_id + " = ?" + " AND " + sysid + " = ?", new String[]{String.valueOf(selectedContact.id), db.getSystemId()});

                    // Moves the saved position up by one so the selection lands on the row above
                    // the deleted one, e.g. deleting row 3 restores row 2; from 0 it becomes -1.
                    selectionIndex--;

                } catch(NullPointerException ex){
                    //DO NOTHING
                }

            } else {

                try{
                    //markMessageAsRead
                    db.markMessageRead(selectedContact.id);
                } catch(NullPointerException ex){
                    //DO NOTHING
                }


            }

            // The adapter is rebuilt over a new rows list, because the previous adapter still
            // points at the old one.
            ArrayList<MessageRecord> cn = db.getTextMessages();
            contacts = cn;

            rows = new ArrayList<MessageRecord>();

            for (MessageRecord cn_i : cn) {

                rows.add(cn_i);
            }

            final int currentIndex = selectionIndex;
            // The scroll runnable is queued before setAdapter, so it runs after the new adapter is
            // in place.
            listView.post(new ScrollToSelectionRunnable(this, currentIndex, 2));
            TextMessageAdapter adapter = new TextMessageAdapter(getApplicationContext(), rows);
            listView.setAdapter(adapter);

        }


        if (keyCode == keys.pttKeyCode || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            // Nothing is sent when no row is selected, the row has no positive threadId, or the
            // application is in debug mode.
            if (selectedContact == null || selectedContact.threadId <= 0 || ((PTTClientApplication) getApplication()).debugMode) return true;

            try {

                int toAffiliateId = selectedContact.threadId;
                int regId = ((PTTClientApplication) getApplication()).connectionCode;
                String channelId = ((PTTClientApplication) getApplication()).channelId;


                // The cast expects the application's public key to be an RSA key.
                RSAPublicKey pub = (RSAPublicKey) ((PTTClientApplication) getApplication()).publicKey;
                BigInteger modulus = pub.getModulus();
                BigInteger exponent = pub.getPublicExponent();
                byte[] modbytes = pub.getModulus().toByteArray();
                byte[] expbytes = pub.getPublicExponent().toByteArray();

                // Each part holds BigInteger's big-endian two's-complement bytes in Base64 with
                // flags 11, meaning URL_SAFE, NO_WRAP and NO_PADDING, joined by "|"; for example,
                // exponent 65537 gives bytes 01 00 01, which encode as "AQAB".
                String pubks = Base64.encodeToString(modbytes, 11) + "|" + Base64.encodeToString(expbytes, 11);

                // Without a socket nothing is emitted and the screen stays open.
                if (((PTTClientApplication) getApplication()).socket != null) {
                    ((PTTClientApplication) getApplication()).socket.emit("affiliate", toAffiliateId, regId, channelId, pubks);

                    Log.d("IO_EMIT_AFFILIATE", "" + toAffiliateId + "," + regId + "," + channelId + "," + pubks);

                    CompatUtils.startBackgroundTask(3, 30, 17, 75);


                    finish();
                }


            } catch (NumberFormatException e) {
            }
        }


        // Every key release is consumed whether or not it was acted on.
        return true;
    }


    @Override
    public final void onResume() {
        super.onResume();

        // The layout is inflated again on every resume, which replaces the views from onCreate; on
        // first start this follows onCreate, so the list is built twice.
        setContentView(R.layout.message_list);
        title = (TextView) findViewById(R.id.title);
        title.setText(((PTTClientApplication) getApplication()).serverAddress);
        title.setTextSize(10);


        Log.d("Reading: ", "Reading all contacts..");
        ArrayList<MessageRecord> cn = db.getTextMessages();
        contacts = cn;

        rows = new ArrayList<MessageRecord>();

        for (MessageRecord cn_i : cn) {

            rows.add(cn_i);
        }


        listView = (ListView) findViewById(R.id.list_view);

        // Unlike onCreate, single choice and focus are set up here whether or not the model is
        // known.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        listView.setHapticFeedbackEnabled(true);
        listView.clearFocus();
        final int currentIndex = selectionIndex;
        // The saved selectionIndex is restored after the adapter below has been set.
        listView.post(new ScrollToSelectionRunnable(this, currentIndex, 1));
        TextMessageAdapter adapter = new TextMessageAdapter(getApplicationContext(), rows);
        listView.setAdapter(adapter);

        listView.setBackgroundColor(Color.BLACK);

    }


}
