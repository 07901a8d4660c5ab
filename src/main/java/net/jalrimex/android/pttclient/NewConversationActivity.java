/*
 * Collects a peer address, either an email or a DNI, and opens a MessageThreadActivity for it.
 * Enter or D-pad center on the focused start button calls submit directly, alongside the button's
 * click listener. An email address opens the thread at once, while a DNI goes to BackgroundTask3
 * mode 6 with the button left disabled. A PTT key-down jumps to MainActivity, and the emergency
 * key opens contacts.
 */
package net.jalrimex.android.pttclient;

import app.ui.InputWatcher;
import app.ui.ClickDispatcher2;
import app.ui.BackgroundTask3;

import app.ptt.DeviceProfile;

import app.model.TextMessageStore;

import app.dni.DniUtils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class NewConversationActivity extends AppCompatActivity
{
    public EditText addressInput;
    public TextView errorText;
    public Button startButton;

    public TextMessageStore contactHelper;
    public final DeviceProfile keyBindings = new DeviceProfile();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e)
    {
        if (e.getAction() == 1 && e.getKeyCode() == this.keyBindings.emergencyKeyCode)
        {
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        
        // Unlike on the thread screen, the PTT key acts on key-down here, and the matching key-up
        // is swallowed so it does not reach any view.
        if (this.keyBindings.isPttKey(e.getKeyCode()))
        {
            if (e.getAction() == 0)
            {
                ((PTTClientApplication)getApplication()).openedFromKey = true;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
            if (e.getAction() == 1) return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        this.keyBindings.applyModelDefaults();
        super.onCreate(savedInstanceState);
        setContentView(2131492904);

        Toolbar toolBar = (Toolbar)findViewById(2131296854);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("New Conversation");

        this.contactHelper = new TextMessageStore(this, (PTTClientApplication)getApplication());
        this.addressInput = (EditText)findViewById(2131296472);
        this.errorText = (TextView)findViewById(2131296814);
        this.startButton = (Button)findViewById(2131296376);

        this.addressInput.requestFocus();
        this.addressInput.addTextChangedListener(new InputWatcher(1, NewConversationActivity.this));
        this.startButton.setOnClickListener(new ClickDispatcher2(3, NewConversationActivity.this));
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent e)
    {
        if (keyCode == 4)
        {
            finish();
            return true;
        }
        if ((keyCode == 23 || keyCode == 66) && getCurrentFocus() == this.startButton)
        {
            submit();
            return true;
        }
        return super.onKeyUp(keyCode, e);
    }

    public final void submit()
    {
        String input = this.addressInput.getText().toString().trim();
        // The input is trimmed first and passes if either check holds. A value that matches both
        // is handled as an email.
        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(input).matches();
        boolean isDni = DniUtils.isValidDni(input);
        if (!isDni && !isEmail)
        {
            this.errorText.setText("Invalid input — enter a 16-digit DNI or email address.");
            this.errorText.setVisibility(View.VISIBLE);
            return;
        }
        clearError();
        // On the DNI path the button stays disabled while BackgroundTask3 mode 6 runs with the
        // input; only the email path re-enables it here.
        this.startButton.setEnabled(false);
        if (isEmail)
        {
            this.startButton.setEnabled(true);
            openThread(input);
        }
        else
        {
            new BackgroundTask3(NewConversationActivity.this, input, 6).execute(new Void[0]);
        }
    }

    public final void clearError()
    {
        // Hiding the error and clearing its text undoes both steps of the invalid-input branch.
        this.errorText.setVisibility(View.GONE);
        this.errorText.setText("");
    }

    public final void openThread(String peerDni)
    {
        Intent i = new Intent(this, MessageThreadActivity.class);
        i.putExtra("peerDni", peerDni);
        startActivity(i);
        // Finishing removes this form from the back stack, so Back from the thread does not return
        // to it.
        finish();
    }
}
