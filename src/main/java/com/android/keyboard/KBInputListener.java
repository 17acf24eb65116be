package com.android.keyboard;

import android.text.TextWatcher;

/**
 * Follows the text of KBDialog's input and hears how the input ended.
 */
public interface KBInputListener extends TextWatcher
{
    void onTextCompleted(boolean wasActionButtonPressed);
}
