/*
 * Bridges static calls from Unity to a single keyboard dialog and keeps its state for polling.
 * Each static synchronized entry point forwards to one shared instance. Dialog creation, closing
 * and text setting are posted to the Unity activity's UI thread. Text and completion state come
 * back through the KBInputListener callbacks that KBDialog fires. The layout fractions are passed
 * into each new dialog, so they must be set before open to take effect.
 */
package com.android.keyboard;

import android.app.Activity;
import android.text.Editable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidKeyboard implements KBInputListener
{
    static final String logTag = "AndroidKeyboard";
    /**
     * The only instance; the static synchronized methods all lock on the class, so callers from
     * other threads are serialized.
     */
    private static final AndroidKeyboard instance = new AndroidKeyboard();

    private KBDialog inputDialog = null;
    /**
     * Replaced on every edit by onTextChanged and reset to empty on each open, so getText returns
     * an empty string until the user types.
     */
    private String lastKnownInputText = "";
    /**
     * Set by onTextCompleted; true only when completion came from the Done, Enter or editor action
     * path.
     */
    private boolean wasActionButtonPressed = false;
    
    /**
     * Fractions of the screen size, not pixels; they are read only when a dialog is constructed in
     * doOpen.
     */
    private float _leftPadding, _inputAreaWidth, _sendBtnWidth, _rightPadding, _inputAreaHeight;

    private AndroidKeyboard() {}

    public static synchronized void open() {
        instance.doOpen();
    }

    public static synchronized void close() {
        instance.doClose();
    }

    public static synchronized boolean isDone() {
        return instance.doIsDone();
    }

    public static synchronized boolean isCanceled() {
        return instance.doIsCanceled();
    }

    public static synchronized boolean isOpen() {
        return instance.doIsOpen();
    }

    public static synchronized boolean isVisible() {
        return instance.doIsVisible();
    }

    public static synchronized String getText() {
        return instance.doGetText();
    }

    public static synchronized void setText(String s) {
        instance.doSetText(s);
    }

    public static synchronized int getKeyboardHeight() {
        return instance.doGetKeyboardHeight();
    }
    
    public static synchronized void setInputAndSendBtnLayout(float leftPadding, float inputAreaWidth, float sendBtnWidth, float rightPadding, float height) {
    	instance.doSetInputAndSendBtnLayout(leftPadding, inputAreaWidth, sendBtnWidth, rightPadding, height);
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private void doOpen() {
        if(doIsOpen()) {
            Log.e(logTag, "open() Already visible. Ignore.");
            return;
        }

        wasActionButtonPressed = false;
        lastKnownInputText = "";

        getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                // Checked again on the UI thread because an earlier posted open may have created
                // and shown a dialog after the caller-thread check.
                if(doIsOpen()) {
                    Log.e(logTag, "open() Already visible. Ignore.");
                    return;
                }
                inputDialog = new KBDialog(getActivity(), AndroidKeyboard.this, _leftPadding, _inputAreaWidth, _sendBtnWidth, _rightPadding, _inputAreaHeight);
                inputDialog.show();
            }
        });
    }

    /**
     * Dismissing runs KBDialog.dismiss, which reports a cancel through onTextCompleted(false)
     * unless the text was already completed.
     */
    private void doClose() {
        getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                if(inputDialog == null) {
                    Log.e(logTag, "close() Already closed. Ignore.");
                    return;
                }

                inputDialog.dismiss();
                inputDialog = null;
            }
        });
    }

    private boolean doIsOpen() {
        return inputDialog != null && inputDialog.isShowing();
    }

    private boolean doIsVisible() {
        return inputDialog != null && inputDialog.isShowing() && inputDialog.IsKeyboardVisible();
    }

    /**
     * Example: while the dialog is showing and no action was taken this is false; the Done key
     * makes it true; a dismissed dialog is no longer open, so it is also true.
     */
    public boolean doIsDone() {
        return !doIsOpen() || wasActionButtonPressed;
    }

    /**
     * True when the dialog finished without the action button, for example after the back key or a
     * tap outside the field.
     */
    public boolean doIsCanceled() {
        return doIsDone() && !wasActionButtonPressed;
    }

    public String doGetText() {
        return lastKnownInputText;
    }

    public void doSetText(final String s) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(inputDialog != null) {
                    inputDialog.SetText(s);
                }
            }
        });
    }

    /**
     * Returns 0 when there is no dialog; otherwise the last pixel height measured by the dialog's
     * layout listener.
     */
    public int doGetKeyboardHeight() {
        return inputDialog == null ? 0 : inputDialog.GetKeyboardHeight();
    }
    
    private void doSetInputAndSendBtnLayout(float leftPadding, float inputAreaWidth, float sendBtnWidth, float rightPadding, float height) {
    	_leftPadding = leftPadding;
    	_inputAreaWidth = inputAreaWidth;
    	_sendBtnWidth = sendBtnWidth;
    	_rightPadding = rightPadding;
    	_inputAreaHeight = height;
    }

// KBInputListener interface

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * The dialog registers this object as the text watcher of its hidden field, so each change
     * overwrites the cached copy.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        lastKnownInputText = s.toString();
    }

    public void afterTextChanged(Editable s)
    {
    }

    /**
     * KBDialog marks completion before it dismisses, so dismiss does not send a second false that
     * would overwrite a true.
     */
    public void onTextCompleted(boolean wasActionButtonPressed)
    {
        this.wasActionButtonPressed = wasActionButtonPressed;
    }
}
