/*
 * An EditText that reports its trimmed text to two optional callbacks, one after every text change
 * and one when the center or Enter key goes down. The constructor builds the text watcher and the
 * key listener once, and addListeners attaches them. setQueryWithoutNotify detaches both around a
 * setText, so a text change made from code fires neither callback.
 */
package com.youdao.dictpad.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * this is the input area
 */
public class DictQueryInputView extends EditText {

	public DictQueryInputView(Context context) {
		super(context);
		initListener();
	}
	
	public DictQueryInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListener();
	}
	
	public DictQueryInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListener();
	}
	
	public interface OnQueryChangedListener {
		/**
		 * it will be callbacked when user input changed
		 */
		void onQueryChanged(CharSequence query);
	}
	
	public interface OnQueryRequestedListener {
		/**
		 * it will be callbacked when user press enter or center key
		 */
		void onQueryRequested(CharSequence query);
	}
	
	private OnQueryChangedListener changedListener;
	
	private OnQueryRequestedListener requestedListener;
	
	private TextWatcher textWatcher;
	
	private View.OnKeyListener keyListener;
	
	public void setOnQueryChangedListener(OnQueryChangedListener listener) {
		this.changedListener = listener;
	}
	
	public void setOnQueryRequestedListener(OnQueryRequestedListener listener) {
		this.requestedListener = listener;
	}
	
	public void setQuery(String query) {
		setText(query);
	}
	
	/**
	 * The listeners are removed before the text is set and added back afterwards, so
	 * afterTextChanged never reaches changedListener for this update.
	 */
	public void setQueryWithoutNotify(String query) {
		this.clearListeners();
		this.setQuery(query);
		this.addListeners();
	}
	
	public String getQuery() {
		// Surrounding whitespace is dropped, so both callbacks see " cat " as "cat".
		return getText().toString().trim();
	}
	
	private void initListener() {
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				notifyQueryChanged();
			}
			
		};
		
		keyListener = new View.OnKeyListener() {
			
			@Override
			//process keydown event when user press enter
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = false;
				
				// Only the key-down is consumed, which keeps the EditText from acting on that
				// press itself; the key-up still passes through.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						consume = true;
						notifyQueryRequested();
						break;
					}
				}
				return consume;
			}
		};
		
		this.addListeners();
	}
	
	private void addListeners() {
		this.setOnKeyListener(keyListener);
		// addTextChangedListener appends to a list, so this must only run once in initListener or
		// after clearListeners; a second add would report each change twice.
		this.addTextChangedListener(textWatcher);
	}
	
	private void clearListeners() {
		this.setOnKeyListener(null);
		this.removeTextChangedListener(textWatcher);
	}
	
	private void notifyQueryChanged() {
		// Either listener may be unset, and a null listener just skips the callback.
		if (changedListener != null) {
			changedListener.onQueryChanged(getQuery());
		}
	}
	
	private void notifyQueryRequested() {
		if (requestedListener != null) {
			requestedListener.onQueryRequested(getQuery());
		}
	}
}
