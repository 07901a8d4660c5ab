/*
 * Lets the user pick a message recipient from the contacts of the active system. Each edit of the
 * input starts a new BackgroundTask3 query with the typed text, and onCreate starts one with empty
 * text before any typing. onCreate also sets up the views and adapter and registers the activity
 * as its own text watcher. openConversation opens the thread for a DNI and closes the picker,
 * while the address button starts NewConversationActivity and leaves the picker open underneath.
 */
package net.jalrimex.android.pttclient;

import app.ui.BackgroundTask3;
import app.ui.ContactListAdapter;

import app.compat2.CompatHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Recipient of a new message: the saved contacts of the current server, narrowed by the typed
 * text. A picked contact opens its thread; the address button opens NewConversationActivity.
 */
public class ContactPickerActivity extends AppCompatActivity implements TextWatcher {

    public static int pickerMode;

    /** Owner of the listed contacts: the current server. */
    public String groupId;
    public EditText input;
    public View hintView;
    public TextView hintText;
    /** Shown while nothing is typed. */
    public View addressButton;
    public ContactListAdapter resultAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        // getServerUrl returns "" when no system id is set, so groupId is never null here.
        groupId = ((PTTClientApplication) getApplication()).getServerUrl();
        input = (EditText) findViewById(R.id.picker_input);
        hintView = findViewById(R.id.picker_hint);
        hintText = (TextView) findViewById(R.id.picker_hint_text);
        addressButton = findViewById(R.id.picker_address);
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ContactPickerActivity.this, NewConversationActivity.class));
            }
        });

        resultAdapter = new ContactListAdapter(1);
        resultAdapter.menuHelper = new CompatHolder(1, this);
        RecyclerView results = (RecyclerView) findViewById(R.id.picker_results);
        results.setLayoutManager(new LinearLayoutManager(this));
        results.setAdapter(resultAdapter);

        input.addTextChangedListener(this);
        // Gives the list a first load with the empty query, the same task that afterTextChanged
        // starts for typed text.
        new BackgroundTask3(this, "", 2).execute();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Each edit queries again with the whole current text, not only the changed range, which
        // is why the other two TextWatcher callbacks do nothing.
        new BackgroundTask3(this, s.toString(), 2).execute();
    }

    public final void openConversation(String dni) {
        Intent intent = new Intent(this, MessageThreadActivity.class);
        intent.putExtra("peerDni", dni);
        startActivity(intent);
        // finish removes the picker from the back stack, so Back from the thread returns to the
        // screen that opened the picker.
        finish();
    }
}
