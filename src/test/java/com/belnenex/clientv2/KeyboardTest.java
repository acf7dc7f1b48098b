/*
 * Tests the keyboard screen and its link to a simulated TV through the helpers of RemoteTestBase.
 * Text typed in the feedback field, Delete and Enter must reach the TV as CONTENT and KEYEVENT
 * lines, and the TV's value 1536 opens the screen while another value closes it. Other cases check
 * that a recreated remote or air-mouse screen still takes the TV's request and stops listening
 * once finished. They also check that a function the TV turns off is shown in dialogs before the
 * screens close, and that the screen follows the phone keyboard through display height changes.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.belnenex.clientv2.tvremote.KeyboardActivity;
import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.belnenex.clientv2.tvremote.widget.FadingTextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import base.bus.event.EventMessage;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends RemoteTestBase {

    /**
     * Builds only the release half of a key press, which is the event the screen's onKeyUp handler
     * gets in these tests.
     */
    private static KeyEvent up(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void typedTextEnterAndDeleteReachTheTv() throws Exception {
        KeyboardActivity keyboard = open(Robolectric.buildActivity(KeyboardActivity.class));
        FadingTextView field = keyboard.findViewById(R.id.text_feedback_chars);
        EditorInfo editor = new EditorInfo();
        // The input connection is how a soft keyboard writes into the field; the EditorInfo it
        // fills is read again by enter.
        InputConnection input = field.onCreateInputConnection(editor);

        // The TV must see both CONTENT lines for the committed text before the test goes on.
        input.commitText("hello", 1);
        assertTrue(driver.waitFor(() -> has("CONTENT 1 0 hello") && has("CONTENT 0 0 hello"), 2000));

        // Delete goes out as a key only once the text is empty; until then the text itself shows it.
        keyboard.onKeyUp(KeyEvent.KEYCODE_DEL, up(KeyEvent.KEYCODE_DEL));
        field.setText("");
        // Clearing the field goes out as a CONTENT line, and no KEYEVENT 67 (Android's
        // KEYCODE_DEL) is sent yet, since the first Delete came while the field still held text.
        assertTrue(driver.waitFor(() -> has("CONTENT 0 5 "), 2000));
        assertFalse(has("KEYEVENT 67"));
        // With the field now empty, this Delete goes out as KEYEVENT 67.
        keyboard.onKeyUp(KeyEvent.KEYCODE_DEL, up(KeyEvent.KEYCODE_DEL));
        assertTrue(driver.waitFor(() -> has("KEYEVENT 67"), 2000));

        // Enter reaches the TV as KEYEVENT 66 (KEYCODE_ENTER) and finishes the screen; the last
        // wait checks that it is sent once and not again within 500 ms.
        enter(driver, editor, input);
        assertTrue(driver.waitFor(() -> has("KEYEVENT 66"), 2000));
        assertTrue(keyboard.isFinishing());
        assertFalse(driver.waitFor(() -> count("KEYEVENT 66") > 1, 500));
    }

    /** The soft keyboard's Enter: the field's action, as the field asks for it, not a new line. */
    static void enter(AppDriver driver, EditorInfo editor, InputConnection input) {
        // The flag must be clear for Enter to run an action; masking imeOptions with
        // IME_MASK_ACTION keeps only the action id the field set.
        assertEquals(0, editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        driver.pump();
    }

    private void askForKeyboard() {
        assertTrue(driver.waitFor(() -> {
            try {
                // Retries for up to 3 s, since sendToPhone throws IOException while the phone is
                // not yet listening.
                tv.sendToPhone(1536);
                return true;
            } catch (java.io.IOException notListeningYet) {
                return false;
            }
        }, 3000));
    }

    @Test
    public void tvOpensTheKeyboardWith1536AndClosesItWithAnyOtherValue() throws Exception {
        NewRemoteMainActivity remote = openRemote();
        askForKeyboard();
        // The remote screen must have started KeyboardActivity; that intent is then used to build
        // the keyboard screen.
        Intent started = startedScreen(remote, KeyboardActivity.class);
        assertNotNull(started);

        KeyboardActivity keyboard = open(Robolectric.buildActivity(KeyboardActivity.class, started));
        // Any value other than 1536 closes the keyboard; 0 is used here.
        tv.sendToPhone(0);
        assertTrue(driver.waitFor(keyboard::isFinishing, 2000));
    }

    /** Whether the phone's port 12305 refuses the TV within two seconds (a closed port may still take a last link). */
    private boolean phoneStopsListening() {
        // Polls for up to 2 s: a send that still connects counts as listening, and the first
        // refused send returns true.
        return driver.waitFor(() -> {
            try {
                tv.sendToPhone(0);
                return false;
            } catch (java.io.IOException refused) {
                return true;
            }
        }, 2000);
    }

    @Test
    public void aTurnedScreenListensUntilItCloses() {
        // Turning the phone makes a new screen and destroys the old one without finishing it.
        ActivityController<NewRemoteMainActivity> remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().recreate();
        // recreate() destroys the first instance, so the new one is added to opened, and the TV's
        // request must reach it.
        opened.add(remote.get());
        askForKeyboard();
        // Finishing the new instance is what has to close the port.
        remote.get().finish();
        assertTrue(phoneStopsListening());
        // The air-mouse screen must behave the same way after a turn.
        ActivityController<AirMouseActivity> air = Robolectric.buildActivity(AirMouseActivity.class).setup().recreate();
        opened.add(air.get());
        askForKeyboard();
        air.get().finish();
        assertTrue(phoneStopsListening());
    }

    @Test
    public void aFunctionTheTvTurnsOffIsShownBeforeTheScreensClose() {
        NewRemoteMainActivity remote = openRemote();
        KeyboardActivity keyboard = open(Robolectric.buildActivity(KeyboardActivity.class));
        EventBus.getDefault().post(new EventMessage(12)); // as the host link does when the TV's mirror mode turns 2
        driver.pump();
        // Neither screen closes while the notice dialogs are up.
        assertFalse(keyboard.isFinishing() || remote.isFinishing());
        // Confirms every shown dialog; only after that do both screens finish.
        for (Dialog notice : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        driver.pump();
        assertTrue(keyboard.isFinishing() && remote.isFinishing());
    }

    private static void phoneKeyboard(KeyboardActivity keyboard, boolean up) {
        // Height 200 is read as the phone keyboard up and 470 as put away; dispatching a global
        // layout runs any layout listener the screen registered so it sees the new height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(up ? 200 : 470);
        keyboard.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void staysWhileThePhoneKeyboardIsUpAndClosesWhenItIsPutAway() {
        KeyboardActivity keyboard = open(Robolectric.buildActivity(KeyboardActivity.class));
        phoneKeyboard(keyboard, true);
        assertFalse(keyboard.isFinishing());
        phoneKeyboard(keyboard, false);
        assertTrue(keyboard.isFinishing());
    }
}
