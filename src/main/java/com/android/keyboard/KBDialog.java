/*
 * Shows a transparent, full-screen dialog of invisible views that collects soft-keyboard input for
 * a Unity scene. It has a tap-catching button across the top, a hidden single-line edit field and
 * a hidden send button, all sized from screen fractions. A global layout listener measures the
 * keyboard height and closes the keyboard through AndroidKeyboard once the keyboard hides. The
 * completion paths (Enter, editor action, back key, taps on the catcher or field) go through
 * onTextCompleted, which flags completion, notifies the listener and dismisses. The send button
 * only posts a Unity message and leaves the dialog open.
 */
package com.android.keyboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class KBDialog extends Dialog
{

	private final KBView v;
	private final KBInputListener listener;
	private boolean textCompleted = false;
	private int _screenWidth, _screenHeight, _virtualStatusHeight, _keyboardHeight;
	private RelativeLayout rootLayout;
	private boolean _isKeyboardVisible;
	private float _leftPadding, _inputAreaWidth, _sendBtnWidth, _rightPadding, _inputAreaHeight;

	@SuppressLint("NewApi")
	public KBDialog(Context activityContext, final KBInputListener aListener, float leftPadding, float inputAreaWidth, float sendBtnWidth, float rightPadding, float height)
	{
		super(activityContext);
		
		_leftPadding = leftPadding;
    	_inputAreaWidth = inputAreaWidth;
    	_sendBtnWidth = sendBtnWidth;
    	_rightPadding = rightPadding;
    	_inputAreaHeight = height;

		WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		
		// The real metrics include system bars, while getSize leaves them out, so the difference
		// is the height of those bars; for example, 1920 minus 1794 gives 126.
		display.getRealMetrics(dm);
		_screenWidth = dm.widthPixels;
		_screenHeight = dm.heightPixels;
		
		Point size = new Point();
		display.getSize(size);
	    int appHeight = size.y;

	    // Used as the threshold for keyboard visibility: the area hidden at the bottom must exceed
	    // this bar height.
	    _virtualStatusHeight = _screenHeight - appHeight;
	    _keyboardHeight = 0;
		
		Window window = super.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);	    
	    
        View myDecor = window.getDecorView();
        myDecor.setPadding(0, 0, 0, 0);
        // The window takes the whole screen, sits at the bottom, has a transparent background and
        // no dimming, so the game stays visible behind it.
        window.setLayout(_screenWidth, _screenHeight);
		window.setGravity(Gravity.BOTTOM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
		window.setBackgroundDrawable(d);
	    
        this.listener = aListener;
        
        rootLayout = new RelativeLayout(activityContext);
        
        // The fractions are multiplied by pixel sizes; for example, 0.7 of a 1080-pixel width
        // gives 756.
        int vwidth = (int) (_screenWidth * _inputAreaWidth);
        int vheight = (int) (_screenHeight * _inputAreaHeight);
        int bwidth = (int) (_screenWidth * _sendBtnWidth);
        int bheight = (int) (_screenHeight * _inputAreaHeight);
        
        // Invisible button to handle touches outside EditText
        Button b = new Button(activityContext);
        // The catcher covers the top 45% of the screen; a tap there completes the input as a
        // cancel.
        b.setHeight((int)(_screenHeight * (0.45)));
        b.setWidth(_screenWidth);
        b.setText("fdafda");
        b.setWillNotDraw(true);
        b.setAlpha(0);  
        b.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view)
    			{
    				onTextCompleted(false);
    			}
	    	});
        b.setId(1);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rootLayout.addView(b, params1);

        v = new KBView(activityContext, this); 
	    v.addTextChangedListener(listener);
	    v.setFocusableInTouchMode(true);
        v.setHeight(vheight);
        v.setWidth(vwidth);
        v.setCursorVisible(false);
        v.setWillNotDraw(true);
        v.setAlpha(0);
        v.setImeOptions(EditorInfo.IME_ACTION_DONE);
        v.setInputType(InputType.TYPE_CLASS_TEXT);
        v.setSingleLine(true);
        
        // User Input
        v.setId(2);
        v.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view)
    			{
    				onTextCompleted(false);
    			}
	    	});
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The field and the send button are both placed below the catcher, which has id 1.
        params2.addRule(RelativeLayout.BELOW, 1);
        // For example, a left padding of 0.05 on a 1080-pixel width gives a margin of 54.
        params2.leftMargin = (int)(_leftPadding*_screenWidth);
        rootLayout.addView(v, params2);

	    Button sendButton = new Button(activityContext);
        sendButton.setHeight(bheight);
        sendButton.setWidth(bwidth);
        sendButton.setWillNotDraw(true);
        sendButton.setAlpha(0);  
        sendButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view)
    			{
    				onSendButtonClick();
    			}
	    	});
        
        // Send Button
        sendButton.setId(3);
        
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params3.addRule(RelativeLayout.BELOW, 1);
        // Puts the button's right edge at rightPadding from the screen edge; for example, with
        // width 1080, rightPadding 0.05 and sendBtnWidth 0.2 the margin is 810 and the button ends
        // at 1026.
        params3.leftMargin = (int)(_screenWidth * (1 - _rightPadding - _sendBtnWidth));
        rootLayout.addView(sendButton, params3);
        
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            public void onGlobalLayout() 
            {
            	View mDecor = getWindow().getDecorView();
            	Rect r = new Rect();
                mDecor.getWindowVisibleDisplayFrame(r);

                // The hidden bottom area includes the system bars, which is why it is compared
                // with _virtualStatusHeight; for example, 1920 minus 1100 gives 820, which is
                // above 126, so the keyboard counts as visible.
                int keyboardHeight = _screenHeight - r.bottom;
                boolean isKeyboardVisible = keyboardHeight > _virtualStatusHeight;
                
                // Acts only on a change of visibility or of height while visible; a hide calls
                // AndroidKeyboard.close, which posts the dismissal to the UI thread.
                if (_isKeyboardVisible != isKeyboardVisible || (isKeyboardVisible && _keyboardHeight != keyboardHeight)) {
	                if (isKeyboardVisible) { 	
	                	_keyboardHeight = keyboardHeight; 
	                } else {
	                	AndroidKeyboard.close();
	                }
	                	
               	    _isKeyboardVisible = isKeyboardVisible;
                }
            }
        });
        
        super.setContentView(rootLayout, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
        super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	public void show() 
	{
		super.show();
		// Focus goes to the hidden field after showing, so the soft input mode set above brings up
		// the keyboard.
		v.requestFocus();
	}
	
	public void dismiss() 
	{
		Log.d("AndroidKeyboard", "dismiss()");
		// A dismissal that no completion path triggered, such as AndroidKeyboard.close, is
		// reported to the listener as a cancel.
		if (!textCompleted) { listener.onTextCompleted(false); }
		super.dismiss();
	}
	
	public void SetText(String str)
	{
		v.setText(str);
		// Moves the cursor to the end of the new text.
		v.setSelection(str.length());
	}
	
	public int GetKeyboardHeight()
	{
		return _keyboardHeight;
	}
	
	public boolean IsKeyboardVisible()
	{
		return _isKeyboardVisible;
	}
	
	protected void onStop ()
	{
		Log.d("AndroidKeyboard", "onStop()");
		super.onStop();
		// Detaches the watcher so that later changes no longer update AndroidKeyboard's cached
		// text.
		v.removeTextChangedListener(listener);
	}

	private void onTextCompleted(boolean wasActionButtonPressed) {
		// The flag is set before dismiss so that dismiss does not report a second, false
		// completion.
		textCompleted = true;
		listener.onTextCompleted(wasActionButtonPressed);
		dismiss();
	}

	/**
	 * Does not complete or dismiss; the GameObject named AndroidKeyboard receives
	 * OnSendButtonClick with an empty string.
	 */
	private void onSendButtonClick() {
		// - send message 
    	UnityPlayer.UnitySendMessage("AndroidKeyboard", "OnSendButtonClick", "");
	}

	private class KBView extends EditText implements TextView.OnEditorActionListener
	{

		public KBView(Context context, final KBDialog dialog) 
		{
			super(context);
			
			setOnKeyListener(new View.OnKeyListener() 
			{   
			    @Override        
			    public boolean onKey(View v, int keyCode, KeyEvent event) 
			    {            
			        // Enter and D-pad center complete the input with true on key-down and consume
			        // the event; all other keys pass through.
			        if (event.getAction() == KeyEvent.ACTION_DOWN) 
			        {                
			        	switch(keyCode)  {
			        		case KeyEvent.KEYCODE_ENTER:
			        		case KeyEvent.KEYCODE_DPAD_CENTER:
			        			dialog.onTextCompleted(true);			        			
			        			return true;
			        	}
			        }   
			        return false;    
			        }
				});
		}


		public InputConnection onCreateInputConnection (EditorInfo outAttrs)
		{
			// Asks the IME for a Done action with no suggestions and no extract or fullscreen UI,
			// so the keyboard does not cover the scene with its own editor.
			outAttrs.actionLabel = null;
			outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT;
			outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN;

			return new BaseInputConnection(this, false);
		}

		public boolean onCheckIsTextEditor()
		{
			// Reports itself as a text editor so an IME connects to this view.
			return true;
		}

		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			boolean result = true;
			Log.d("unity", String.format("Keycode:%d, %s", keyCode, event.toString()));
			// The back key is caught before the IME handles it and completes the input as a
			// cancel; result stays true, so the event is consumed.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				onTextCompleted(false);
			}
			else result = super.onKeyPreIme(keyCode, event);

			return result;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			Log.d("unity", String.format("onEditorAction:%d, %s", actionId, event.toString()));
			// Completes with true only on the up event; the method returns true in both branches.
			if( event.getAction()==KeyEvent.ACTION_UP ) {
				onTextCompleted(true);
			}
			return true;
		}
	}
}
