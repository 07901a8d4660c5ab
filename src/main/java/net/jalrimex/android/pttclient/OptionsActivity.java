/*
 * Shows the options layout with two large black-and-white buttons, Settings and APPS, added on top
 * of it in code, and Settings clicks go to ClickDispatcher2 mode 4. Key handling matches the
 * conversation screens: the emergency key opens contacts and a PTT key-down returns to
 * MainActivity.
 */
package net.jalrimex.android.pttclient;

import app.ui.ClickDispatcher2;

import app.ptt.DeviceProfile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public class OptionsActivity extends AppCompatActivity
{
    public final DeviceProfile keyBindings = new DeviceProfile();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e)
    {
        if (e.getAction() == 1 && e.getKeyCode() == this.keyBindings.emergencyKeyCode)
        {
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        
        // The PTT key acts on key-down and sets openedFromKey first, while the key-up is consumed
        // so it reaches no view.
        if (this.keyBindings.isPttKey(e.getKeyCode()))
        {
            if (e.getAction() == 0)
            {
                (((PTTClientApplication)getApplication())).openedFromKey = true;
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
        // getSupportActionBar is used without a null check, so the activity's theme must supply an
        // action bar.
        getSupportActionBar().hide();
        setContentView(net.jalrimex.android.pttclient.R.layout.options);
        
        // The button is built in code and added with addContentView, which places it over the
        // inflated layout rather than inside it.
        Button but = new Button(this);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT
    			);
    	// Adjust margin as desired
    	int topMarginInPixels = 0;
    	params.topMargin = topMarginInPixels;
    	// Set the gravity to position the button at the top of the screen
    	params.gravity = Gravity.TOP | Gravity.LEFT;
    	
    	but.setBackgroundColor(Color.BLACK);
    	but.setTextColor(Color.WHITE);
    	// setTextSize with a plain float uses sp units.
    	but.setTextSize(30);
    	but.setText("Settings");
    	
    	addContentView(but, params);
    	but.setOnClickListener(new ClickDispatcher2(4, OptionsActivity.this));
    	
    	
    	// Uses the same top-left gravity and zero top margin as the Settings button.
    	Button m = new Button(this);
    	FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT
    			);
    	// Adjust margin as desired
    	int topM = 0;
    	p.topMargin = topM;
    	// Set the gravity to position the button at the top of the screen
    	p.gravity = Gravity.TOP | Gravity.LEFT;
    	
    	m.setBackgroundColor(Color.BLACK);
    	m.setTextColor(Color.WHITE);
    	m.setTextSize(30);
    	m.setText("APPS");
    	addContentView(m, p);
    }
}
