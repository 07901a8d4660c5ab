package net.jalrimex.android.pttclient;

import app.ui.BackgroundTask4;
import app.ui.ClickDispatcher2;
import app.ui.MessageOptionsListener;
import app.ui.MessageStore;
import app.ui.NavigationMenuListener;

import app.compat2.PttDatabase;

import app.data.MessageRecord;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Conversation list: the latest message per peer of the current system. A row opens its thread,
 * a long press offers delete and label, and the new-message button picks a recipient.
 */
public class MessageListActivity extends AppCompatActivity {

    public PttDatabase dbHelper;
    public final ArrayList<MessageRecord> messages = new ArrayList<>();
    public MessageStore adapter;
    public RecyclerView recyclerView;
    public View emptyView;
    /** Takes the focus when there is no conversation. */
    public View fallbackFocusView;
    public final Handler handler = new Handler();
    public int pendingCount;
    /** Set until the first load, which then selects the top row. */
    public boolean scrollPending;
    public int selectedIndex;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        dbHelper = new PttDatabase(this, (PTTClientApplication) getApplication(), 0);

        recyclerView = (RecyclerView) findViewById(R.id.conversation_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageStore(this, recyclerView);
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.conversation_empty);
        fallbackFocusView = findViewById(R.id.conversation_new);
        fallbackFocusView.setOnClickListener(new ClickDispatcher2(2, this));
        scrollPending = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloaded on every return, so a thread read or answered meanwhile shows its new state.
        reload();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            PopupMenu popup = new PopupMenu(this, fallbackFocusView);
            popup.getMenu().add(0, 1, 0, "New message");
            popup.getMenu().add(0, 2, 1, "Contacts");
            popup.setOnMenuItemClickListener(new NavigationMenuListener(this, 1));
            popup.show();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public final void reload() {
        new BackgroundTask4(this, 0).execute();
    }

    /** The actions of a long-pressed conversation; MessageOptionsListener kind 0 acts on them. */
    public final void selectMessage(MessageRecord record) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"Delete conversation", "Assign label"}, new MessageOptionsListener(this, record, 0))
                .show();
    }
}
