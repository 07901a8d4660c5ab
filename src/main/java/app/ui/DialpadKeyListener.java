/*
 * Handles hardware key presses for one of three targets, picked by mode. Mode 0 appends dialed
 * digits to a contacts search field. Mode 1 does multi-tap text entry, sending and list navigation
 * in a message thread. Mode 2 does multi-tap entry into a TypingDebouncer's EditText. Multi-tap
 * state lives on the target (the last key code and the last edit time) and is read and written
 * here. Each letter also removes and reposts a runnable on the target's handler 1200 ms later, so
 * the countdown restarts with every tap.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import app.util2.AppUtils;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

public final class DialpadKeyListener implements View.OnKeyListener {
    /**
     * The target is cast without a check, so mode 0 needs a ContactsActivity, mode 1 a
     * MessageThreadActivity and mode 2 a TypingDebouncer. Any other mode returns false for every
     * key.
     */
    public final int mode;
    public final Object target;

    public DialpadKeyListener(int listenerMode, Object listenerTarget) {
        this.mode = listenerMode;
        this.target = listenerTarget;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Default cycle for the 0 keys (7 and 144), whose cases break without assigning. One tap
        // gives a space, and a quick second tap turns it into '0'.
        String keyCycle = " 0";
        Object listenerTarget = this.target;
        switch (this.mode) {
            case 0:
                // Key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, so keyCode - 7 is the digit; 12 gives 5.
                if (keyCode >= 7 && keyCode <= 16) {
                    int action = keyEvent.getAction();
                    // Action 0 is ACTION_DOWN. The down press is consumed with no input, so each
                    // digit is added once, on ACTION_UP (1). Any other action returns false.
                    if (action != 0) {
                        if (action != 1) {
                            return false;
                        }
                        ContactsActivity contactsActivity = (ContactsActivity) listenerTarget;
                        // Only digits count toward the 16 limit, since extractDigits strips the
                        // rest. A 17th digit is dropped, but the key is still consumed.
                        if (AppUtils.extractDigits(contactsActivity.contactSearchInput.getText().toString()).length() < 16) {
                            contactsActivity.contactSearchInput.getText().append(String.valueOf(keyCode - 7));
                        }
                    }
                    return true;
                }
                return false;
            case 1:
                int action2 = keyEvent.getAction();
                MessageThreadActivity messageThreadActivity = (MessageThreadActivity) listenerTarget;
                // Only the first down event of a press is handled here. Auto-repeat down events
                // fall through to the key-up check below and return false.
                if (action2 == 0 && keyEvent.getRepeatCount() == 0) {
                    int state = MessageThreadActivity.initialState;
                    // 17 is KEYCODE_STAR and 155 is KEYCODE_NUMPAD_MULTIPLY; 18 is KEYCODE_POUND.
                    // These go straight to appendChar and leave the multi-tap state alone.
                    if (keyCode == 17 || keyCode == 155) {
                        messageThreadActivity.appendChar('*');
                        return true;
                    }
                    if (keyCode == 18) {
                        messageThreadActivity.appendChar('#');
                        return true;
                    }
                    // Multi-tap letters for the number keys and the numpad keys
                    switch (keyCode) {
                        // 144 to 153 are the numpad 0 to 9 keys and share the top-row cycles. In
                        // this mode the 1 key also offers an apostrophe.
                        case 7:
                        case 144:
                            break;
                        case 8:
                        case 145:
                            keyCycle = "1.,'?!";
                            break;
                        case 9:
                        case 146:
                            keyCycle = "abc2";
                            break;
                        case 10:
                        case 147:
                            keyCycle = "def3";
                            break;
                        case 11:
                        case 148:
                            keyCycle = "ghi4";
                            break;
                        case 12:
                        case 149:
                            keyCycle = "jkl5";
                            break;
                        case 13:
                        case 150:
                            keyCycle = "mno6";
                            break;
                        case 14:
                        case 151:
                            keyCycle = "pqrs7";
                            break;
                        case 15:
                        case 152:
                            keyCycle = "tuv8";
                            break;
                        case 16:
                        case 153:
                            keyCycle = "wxyz9";
                            break;
                        default:
                            keyCycle = null;
                            break;
                    }
                    if (keyCycle != null) {
                        long uptimeMillis2 = SystemClock.uptimeMillis();
                        Editable text = messageThreadActivity.messageInput.getText();
                        int selectionStart = messageThreadActivity.messageInput.getSelectionStart();
                        int selectionEnd = messageThreadActivity.messageInput.getSelectionEnd();
                        // getSelectionStart and getSelectionEnd return -1 when the field has no
                        // selection. Clamping to 0 keeps replace from getting a negative index.
                        if (selectionStart < 0) {
                            selectionStart = 0;
                        }
                        if (selectionEnd < 0) {
                            selectionEnd = 0;
                        }
                        Handler handler = messageThreadActivity.handler;
                        MessageThreadRunnable messageThreadRunnable = messageThreadActivity.saveDraftTask;
                        // Removing the pending saveDraftTask first means only one copy is ever
                        // queued, and each tap restarts its 1200 ms delay.
                        handler.removeCallbacks(messageThreadRunnable);
                        // Same key pressed again quickly: cycle the last typed character
                        if (messageThreadActivity.pendingSelection == keyCode && uptimeMillis2 - messageThreadActivity.lastEventTime < 1200L && selectionStart == selectionEnd && selectionStart > 0) {
                            int prevIndex = selectionStart - 1;
                            // If the character before the caret is not in this key's cycle,
                            // indexOf gives -1 and a new character is inserted below instead.
                            // Example for the 2 key: 'c' is at index 2, so (2+1)%4 = 3 gives '2',
                            // and one more tap wraps to (3+1)%4 = 0, which is 'a'.
                            int cycleIndex = keyCycle.indexOf(text.charAt(prevIndex));
                            if (cycleIndex >= 0) {
                                text.replace(prevIndex, selectionStart, String.valueOf(keyCycle.charAt((cycleIndex + 1) % keyCycle.length())));
                                // The caret stays just after the replaced character, so the next
                                // tap cycles the same one.
                                messageThreadActivity.messageInput.setSelection(selectionStart);
                                // pendingSelection already equals this key, so only the time is
                                // refreshed. The 1200 ms window counts from the latest tap.
                                messageThreadActivity.lastEventTime = uptimeMillis2;
                                handler.postDelayed(messageThreadRunnable, 1200L);
                                return true;
                            }
                        }
                        // A first tap, a different key, or a tap after the window has passed
                        // replaces any selected range with the cycle's first character. The caret
                        // then moves past it.
                        text.replace(selectionStart, selectionEnd, String.valueOf(keyCycle.charAt(0)));
                        messageThreadActivity.messageInput.setSelection(selectionStart + 1);
                        messageThreadActivity.pendingSelection = keyCode;
                        messageThreadActivity.lastEventTime = uptimeMillis2;
                        handler.postDelayed(messageThreadRunnable, 1200L);
                        return true;
                    }
                    // DPAD_CENTER (23), ENTER (66) and NUMPAD_ENTER (160) are consumed on key
                    // down, so the send below runs only once, on key up.
                    if (keyCode == 23 || keyCode == 66 || keyCode == 160) {
                        return true;
                    }
                }
                // Action 1 is ACTION_UP. Down events not consumed above also reach this line and
                // return false.
                if (keyEvent.getAction() == 1) {
                    if (keyCode != 23 && keyCode != 66 && keyCode != 160) {
                        // 19 is KEYCODE_DPAD_UP. It moves focus from the input to the message list
                        // and selects the newest row. An empty list only gets focus.
                        if (keyCode != 19) {
                            return false;
                        }
                        messageThreadActivity.messageList.requestFocus();
                        // The row count comes from the adapter's items list, so count - 1 is the
                        // index of the last row.
                        int count = messageThreadActivity.messageAdapter.items.size();
                        if (count > 0) {
                            ListView messageList = messageThreadActivity.messageList;
                            messageList.setSelection(count - 1);
                        }
                        return true;
                    }
                    int state2 = MessageThreadActivity.initialState;
                    // Releasing an Enter-type key sends the message.
                    messageThreadActivity.sendMessage();
                    return true;
                }
                return false;
            case 2:
                // Only the first down event is handled. Key-up events and repeats return false at
                // the end of this case.
                if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() <= 0) {
                    TypingDebouncer typingDebouncer = (TypingDebouncer) listenerTarget;
                    EditText editText = typingDebouncer.input;
                    if (keyCode == 17 || keyCode == 155) {
                        // Star and pound call cancelPending before inserting. Unlike letters, they
                        // do not repost pendingCheck or touch lastState.
                        typingDebouncer.cancelPending();
                        Editable text2 = editText.getText();
                        int selectionStart2 = editText.getSelectionStart();
                        if (selectionStart2 < 0) {
                            selectionStart2 = 0;
                        }
                        int selectionEnd2 = editText.getSelectionEnd();
                        // (char) 42 is '*'. The end index is clamped inline, the same way as the
                        // start.
                        text2.replace(selectionStart2, selectionEnd2 >= 0 ? selectionEnd2 : 0, String.valueOf((char) 42));
                        editText.setSelection(selectionStart2 + 1);
                    } else if (keyCode == 18) {
                        typingDebouncer.cancelPending();
                        Editable text3 = editText.getText();
                        int selectionStart3 = editText.getSelectionStart();
                        if (selectionStart3 < 0) {
                            selectionStart3 = 0;
                        }
                        int selectionEnd3 = editText.getSelectionEnd();
                        text3.replace(selectionStart3, selectionEnd3 >= 0 ? selectionEnd3 : 0, String.valueOf('#'));
                        editText.setSelection(selectionStart3 + 1);
                    } else {
                        switch (keyCode) {
                            case 7:
                            case 144:
                                break;
                            case 8:
                            case 145:
                                // In this mode the 1 key's cycle has no apostrophe.
                                keyCycle = "1.,?!";
                                break;
                            case 9:
                            case 146:
                                keyCycle = "abc2";
                                break;
                            case 10:
                            case 147:
                                keyCycle = "def3";
                                break;
                            case 11:
                            case 148:
                                keyCycle = "ghi4";
                                break;
                            case 12:
                            case 149:
                                keyCycle = "jkl5";
                                break;
                            case 13:
                            case 150:
                                keyCycle = "mno6";
                                break;
                            case 14:
                            case 151:
                                keyCycle = "pqrs7";
                                break;
                            case 15:
                            case 152:
                                keyCycle = "tuv8";
                                break;
                            case 16:
                            case 153:
                                keyCycle = "wxyz9";
                                break;
                            default:
                                keyCycle = null;
                                break;
                        }
                        if (keyCycle != null) {
                            long uptimeMillis3 = SystemClock.uptimeMillis();
                            Editable text4 = editText.getText();
                            int selectionStart4 = editText.getSelectionStart();
                            if (selectionStart4 < 0) {
                                selectionStart4 = 0;
                            }
                            int selectionEnd4 = editText.getSelectionEnd();
                            if (selectionEnd4 < 0) {
                                selectionEnd4 = 0;
                            }
                            // Same remove-then-repost scheme as mode 1, using the debouncer's own
                            // handler and its pendingCheck runnable.
                            DispatchRunnable dispatchRunnable = typingDebouncer.pendingCheck;
                            Handler handler2 = typingDebouncer.handler;
                            handler2.removeCallbacks(dispatchRunnable);
                            // lastState holds the previous letter key code and lastEditTime its
                            // uptime. The repeat rules match mode 1: same key, under 1200 ms, no
                            // selected range, and the caret not at position 0.
                            if (typingDebouncer.lastState == keyCode && uptimeMillis3 - typingDebouncer.lastEditTime < 1200 && selectionStart4 == selectionEnd4 && selectionStart4 > 0) {
                                int prevIndex = selectionStart4 - 1;
                                int cycleIndex = keyCycle.indexOf(text4.charAt(prevIndex));
                                if (cycleIndex >= 0) {
                                    text4.replace(prevIndex, selectionStart4, String.valueOf(keyCycle.charAt((cycleIndex + 1) % keyCycle.length())));
                                    editText.setSelection(selectionStart4);
                                    typingDebouncer.lastEditTime = uptimeMillis3;
                                    handler2.postDelayed(dispatchRunnable, 1200L);
                                    return true;
                                }
                            }
                            text4.replace(selectionStart4, selectionEnd4, String.valueOf(keyCycle.charAt(0)));
                            editText.setSelection(selectionStart4 + 1);
                            typingDebouncer.lastState = keyCode;
                            typingDebouncer.lastEditTime = uptimeMillis3;
                            handler2.postDelayed(dispatchRunnable, 1200L);
                            return true;
                        }
                        // Keys without a cycle are not consumed, so the EditText handles them
                        // normally.
                        return false;
                    }
                    // Reached only by star and pound, which were inserted above.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
