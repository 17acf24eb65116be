/*
 * Drives AndroidKeyboard's dialog under Robolectric from opening to the end of a session, playing
 * the IME through an InputConnection on the input view and checking the state the game reads
 * (isOpen, isDone, isCanceled, getText). Each open has to run the main looper and give the
 * dialog's window focus before a connection is taken. typeSendAndDone checks the layout, the text
 * going both ways, the send button's message and Done. backTapAboveOrCloseCancels checks each way
 * to cancel and that a reopened session starts empty.
 */
package com.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.zendazo.android.AndroidUtilTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {

    @Before
    public void setUp() {
        // Each test starts with MainActivity launched and set up, which also runs
        // AndroidUtil.Initialize.
        AndroidUtilTest.launch();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by open, commitText, setText
        // or an editor action has taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KBDialog open() {
        AndroidKeyboard.open();
        idle();
        // The most recently shown dialog is the keyboard's after open(); the cast fails if another
        // dialog was shown last.
        KBDialog dialog = (KBDialog) ShadowDialog.getLatestDialog();
        // The shown dialog's window takes the focus, as on a device.
        ((ShadowViewRootImpl) Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle();
        return dialog;
    }

    // The IME's connection to the dialog's input.
    private static InputConnection ime(KBDialog dialog) {
        // View id 2 is the text input. A new EditorInfo is enough to get the connection an IME
        // would use, so commitText and performEditorAction go the same way real typing does.
        return dialog.findViewById(2).onCreateInputConnection(new EditorInfo());
    }

    private static void assertCanceled() {
        // A cancel leaves the keyboard closed and done; isCanceled is what tells it apart from a
        // Done.
        assertFalse(AndroidKeyboard.isOpen());
        assertTrue(AndroidKeyboard.isDone());
        assertTrue(AndroidKeyboard.isCanceled());
    }

    @Test
    public void typeSendAndDone() {
        // Fractions of the screen width. The assertions below expect the input 0.05 from the left
        // and 0.6 wide, and the send button's left margin at 1 - 0.05 - 0.2. On a 480-pixel screen
        // that is 24, 288 and 360 pixels.
        AndroidKeyboard.setInputAndSendBtnLayout(0.05f, 0.6f, 0.2f, 0.05f, 0.1f);
        KBDialog dialog = open();
        assertTrue(AndroidKeyboard.isOpen());
        assertFalse(AndroidKeyboard.isDone());
        // No IME shows here, so the visible frame never shrinks.
        assertFalse(AndroidKeyboard.isVisible());
        assertEquals(0, AndroidKeyboard.getKeyboardHeight());

        View input = dialog.findViewById(2);
        View send = dialog.findViewById(3);
        int screenWidth = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (screenWidth * 0.05f), ((RelativeLayout.LayoutParams) input.getLayoutParams()).leftMargin);
        assertEquals((int) (screenWidth * 0.6f), input.getWidth());
        assertEquals((int) (screenWidth * (1 - 0.05f - 0.2f)), ((RelativeLayout.LayoutParams) send.getLayoutParams()).leftMargin);

        InputConnection ime = ime(dialog);
        // newCursorPosition 1 leaves the cursor after the inserted text, as after typing; getText
        // returns the input's current content.
        ime.commitText("hello", 1);
        idle();
        assertEquals("hello", AndroidKeyboard.getText());
        // setText goes the other way, from the game into the input, and getText reads it back once
        // the looper has run.
        AndroidKeyboard.setText("hello there");
        idle();
        assertEquals("hello there", AndroidKeyboard.getText());

        send.performClick();
        // Under the Unity log tag, each message to the game reads Object.Method(argument); the
        // send button's has no argument and is the first in this test, hence get(0).
        assertEquals("AndroidKeyboard.OnSendButtonClick()", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // The IME's Done arrives as Enter.
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Done ends the session without a cancel, and the text stays readable after the dialog has
        // closed.
        assertFalse(AndroidKeyboard.isOpen());
        assertTrue(AndroidKeyboard.isDone());
        assertFalse(AndroidKeyboard.isCanceled());
        assertEquals("hello there", AndroidKeyboard.getText());
    }

    @Test
    public void backTapAboveOrCloseCancels() {
        KBDialog dialog = open();
        ime(dialog).commitText("abc", 1);
        idle();
        // Back goes through the pre-IME dispatch, the path a Back press takes while an IME is
        // shown; it cancels but keeps the text already typed.
        dialog.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertCanceled();
        assertEquals("abc", AndroidKeyboard.getText());

        // A new session starts clean.
        dialog = open();
        assertEquals("", AndroidKeyboard.getText());
        assertFalse(AndroidKeyboard.isDone());
        // Clicking the view with id 1 cancels in the same way Back does.
        dialog.findViewById(1).performClick();
        idle();
        assertCanceled();

        open();
        // A close() from the game also counts as a cancel, not as a Done.
        AndroidKeyboard.close();
        idle();
        assertCanceled();
    }
}
