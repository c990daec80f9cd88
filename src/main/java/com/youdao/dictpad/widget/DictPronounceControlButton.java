/*
 * An image button that speaks the current query word through the application and swaps its icon to
 * show disabled, pressed and normal states. A caller stores the word with setQueryWord and then
 * calls notifyBtnStateChange, which disables the button unless the app language is English and the
 * word has a Latin letter but no Chinese character. The click, touch, focus and key listeners all
 * read the shared isEnable flag. The touch and key paths pronounce on release and restore the
 * normal icon, while gaining focus shows the pressed icon.
 */
package com.youdao.dictpad.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Constant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictPronounceControlButton extends ImageView {

	private static final String TAG = "DictPronounceControlButton";
	
	/**
	 * Starts true, so a call to setBtnEnable(true) before any disable leaves the current image as
	 * it is.
	 */
	private boolean isEnable = true;
	
	private String query;
	
	public DictPronounceControlButton(Context context) {
		super(context);
		initListener();
	}
	
	public DictPronounceControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListener();
	}

	public DictPronounceControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListener();
	}
	
	/**
	 * this function makes btn's status right 
	 */
	public void notifyBtnStateChange() {
		
		Log.d(TAG, "notifyBtnStateChange called!");
		// enabled only for English and for queries with Latin letters and no Chinese characters
		if (DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID || TextUtils.isEmpty(query)) {
			setBtnEnable(false);
		} else if (hasChineseCharacter(query) || !hasCharacter(query)) {
			setBtnEnable(false);
		} else {
			setBtnEnable(true);
		}
	}
	
	public void setBtnEnable(boolean enable) {
		// The drawable is swapped only when the value really changes, so repeated calls with the
		// same value do nothing.
		if (enable != isEnable) {
			isEnable = enable;
			if (!isEnable) {
				setImageResource(R.drawable.audio_disable);
			} else {
				setImageResource(R.drawable.audio);
			}
		}
	}
	
	public void setQueryWord(String query) {
		// The query must not be null, since trim() is called on it; surrounding spaces are
		// dropped, so "  cat " is stored as "cat".
		this.query = query.trim();
	}
	
	private void initListener() {
		
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick called");
				if (isEnable && !TextUtils.isEmpty(query)) {
					doPronounce();
				}
			}
		});
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isProcessed = false;
				
				// Down and up events are marked handled while enabled; other actions, such as a
				// move, return false and fall through to the view's own handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN && isEnable) {
					DictPronounceControlButton.this.setImageResource(R.drawable.audio_down);
					isProcessed = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP && isEnable) {
					DictPronounceControlButton.this.doPronounce();
					DictPronounceControlButton.this.setImageResource(R.drawable.audio);
					isProcessed = true;
				}
				
				return isProcessed;
			}
		});
		
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While enabled, gaining focus shows the pressed icon and losing it shows the
				// normal one; when disabled, the disabled icon stays.
				if (isEnable) {
					if (hasFocus) {
						DictPronounceControlButton.this.setImageResource(R.drawable.audio_down);
					} else {
						DictPronounceControlButton.this.setImageResource(R.drawable.audio);
					}
				}
			}
		});
		
		this.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isProcessed = false;
				
				if (isEnable) {
					if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only the center and Enter keys are handled; any other key returns false
						// and passes on to the view.
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER :
							case KeyEvent.KEYCODE_ENTER:
								DictPronounceControlButton.this.setImageResource(R.drawable.audio_down);
								isProcessed = true;
								break;
						}
					} else if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER :
							case KeyEvent.KEYCODE_ENTER:
								DictPronounceControlButton.this.doPronounce();
								DictPronounceControlButton.this.setImageResource(R.drawable.audio);
								isProcessed = true;
								break;
						}
					}
				}
				
				return isProcessed;
			}
		});
	}
	
	private boolean hasChineseCharacter(String txt) {
		boolean flag = false;
		if (!TextUtils.isEmpty(txt)) {
			// The class covers the CJK unified ideographs U+4E00 to U+9FA5, and a single match
			// anywhere in the text is enough.
			String regEx = "[\\u4e00-\\u9fa5]";
		    Pattern p = Pattern.compile(regEx); 
		    Matcher m = p.matcher(txt);

		    if (m.find()) {
		    	flag = true;
		    }
		}
	    
	    return flag;
	}
	
	private boolean hasCharacter(String word) {
		boolean flag = false;
		if (!TextUtils.isEmpty(word)) {
			// One ASCII letter anywhere is enough, so "3d" counts, but "123" or an accented letter
			// on its own does not.
			String regEx = "[a-zA-Z]";
			Pattern p = Pattern.compile(regEx); 
			Matcher m = p.matcher(word);
			if (m.find()) {
				flag = true;
			}
		}
		return flag;
	}
	
	private void doPronounce() {
		Log.d(TAG, "do pronounce called!");
		// Touch and key presses come here without the click listener's check.
		if (TextUtils.isEmpty(query)) {
			return;
		}
		String word = query;
		try {
			// The word is URL-encoded as UTF-8 before being handed on, so "ice cream" becomes
			// "ice+cream"; if encoding throws, the trimmed query is passed unchanged.
			word = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DictApplication.getInstance().pronounceWord(word);
	}

}
