/*
 * Translation tab with an input box, a translation-type spinner and an output box. The Enter key
 * sends the input text, the selected type and a speech-usage label to the shared query server as
 * an asynchronous request, with this activity passed along. The beforeLoading, gotRenderEvent and
 * endLoading overrides respond only to QUERY_WEB_TRAN. They show a translating message and disable
 * the output, write the trimmed result or echo the input, then re-enable the output.
 */
package com.youdao.dictpad.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.utils.KeyboardUtils;
import com.youdao.dictpad.webengine.WebDictQueryServer;
import com.youdao.dictpad.widget.DictQueryInputView;

import java.util.List;

public class TransActivity extends DictBaseActivity {
	private DictQueryInputView inputBox;
	private boolean isVoiceRecognizeAvaliable;
	/**
	 * Voice-recognition usage code that becomes the speech label of the next query. It is set back
	 * to VOICE_RECOGNIZE_USED_TYPE_NONE after each query is built.
	 */
	private int iVoiceRecognizeResultUsage;
	private Spinner transTypeSelector = null;

	private void DoTransQuery() {
		if (QueryServer() != null) {
			CharSequence input = inputBox.getText();
			String queryStr = input.toString();
			
			// The query is skipped when the input is the last query string. Empty input goes on to
			// clear the output.
			if (!TextUtils.isEmpty(queryStr) && getQueryStr().equals(queryStr)) {
				return;
			}

			EditText output = (EditText) findViewById(R.id.TranOutputBox);
			// Empty input clears the output without contacting the server.
			if (TextUtils.isEmpty(input)) {
				output.setText("");
			} else {
				Spinner typeSelector = (Spinner) findViewById(R.id.TranQuerySelector);
				// The spinner position indexes TRANS_TYPE, so that array must follow the entry
				// order of R.array.TransType.
				String type = Constant.TransConstant.TRANS_TYPE[typeSelector.getSelectedItemPosition()];
				String speech = null;
				// Each usage code maps to a label; any other value leaves speech null.
				switch (iVoiceRecognizeResultUsage) {
					case Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_NONE:
						speech = "none";
						break;
					case Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_UNUSED:
						speech = "unused";
						break;
					case Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_DELETED:
						speech = "deleted";
						break;
					case Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_PARTIAL:
						speech = "partial";
						break;
					case Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_FULL:
						speech = "full";
						break;
				}
				if (isVoiceRecognizeAvaliable) {
					iVoiceRecognizeResultUsage = Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_NONE;
				} else {
					iVoiceRecognizeResultUsage = Constant.TransConstant.VOICE_RECOGNIZE_USED_TYPE_NONE; // must reset iVoiceRecognizeResultUsage !
				}
				Log.d("DictApplication", "speech = " + speech);
				// The call is asynchronous. Results arrive through the loading and render
				// callbacks below, keyed by QUERY_WEB_TRAN.
				QueryServer().asyncQueryWebTran(input, type, speech, this);
				DictApplication.hideInputMethod(this, inputBox);
			}
		}
	}

	private void init() {
		inputBox = (DictQueryInputView) findViewById(R.id.TranInputBox);
		inputBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event != null) {
					// Only the key-down of Enter triggers a query. The key-up falls through and
					// returns false.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							// confirm to trans.
							case KeyEvent.KEYCODE_ENTER: {
								KeyboardUtils.hideSoftKeyboard(TransActivity.this, inputBox);
								DoTransQuery();
								// Consuming the Enter key keeps the input box from handling it.
								return true;
							}
							default:
								break;
						}
					}
				}
				return false;
			}
		});
		addButton(R.id.TranIconClearText);
		initSpinner();
	}
	
	private void initSpinner(){
		transTypeSelector = (Spinner) findViewById(R.id.TranQuerySelector);
		// Spinner entries come from R.array.TransType. The item and dropdown layouts set how each
		// entry is drawn.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.TransType, R.layout.trans_type_item);
		adapter.setDropDownViewResource(R.layout.trans_type_dropdown_item);
		transTypeSelector.setAdapter(adapter);
		
		OnTouchListenerForSpinner listener = new OnTouchListenerForSpinner(this);
		transTypeSelector.setOnTouchListener(listener);
	}
	
	private boolean isVoiceRecognizeAvaliable()
	{
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = 
			pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// True when at least one installed activity answers ACTION_RECOGNIZE_SPEECH.
		if (activities.size() == 0)
		{
			return false;
		} else {
			return true;
		}
	}
	
	private void startVoiceRecognize() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// A failure to start, such as no recognizer installed, is only logged.
		try {
			// The recognizer's result comes back tagged with VOICE_RECOGNITION_REQUEST_CODE.
			startActivityForResult(intent, Constant.TransConstant.VOICE_RECOGNITION_REQUEST_CODE);
		} catch (Exception e) {
			Log.d("DictApplication", "there is Exception: " + e.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translation);
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.TranIconClearText:
				// Only the input is cleared. The output keeps its text until the next query, where
				// empty input clears it.
				inputBox.setText("");
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeLoading(int state) {
		TextView output = (TextView) findViewById(R.id.TranOutputBox);
		switch (state) {
			// Only the translation query touches the output box. It stays disabled from
			// beforeLoading until endLoading.
			case WebDictQueryServer.QUERY_WEB_TRAN:
				output.setText(R.string.trans_on_translating);
				output.setEnabled(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void endLoading(int state) {
		TextView output = (TextView) findViewById(R.id.TranOutputBox);
		switch (state) {
			case WebDictQueryServer.QUERY_WEB_TRAN:
				output.setEnabled(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void gotRenderEvent(int event, Object result) {
		TextView output = (TextView) findViewById(R.id.TranOutputBox);
		switch (event) {
			case WebDictQueryServer.QUERY_WEB_TRAN:
				// With no result, the output echoes the current input text.
				if (result == null) {
					output.setText(inputBox.getText());
				} else {
					// A non-null result must be a YDWebTranslationEntity, and its output is
					// trimmed before display.
					output.setText(((YDDictEntities.YDWebTranslationEntity) result).output.trim());
				}
				break;
			default:
				break;
		}
	}
	
	public class OnTouchListenerForSpinner implements View.OnTouchListener {
		private TransActivity transActivity = null;
		
		public OnTouchListenerForSpinner(TransActivity activity) {
			transActivity = activity;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Both paths return false, so the spinner's own touch handling still opens the
			// dropdown.
			if (transActivity == null) {
				return false;
			}
			
			return false;
		}
	}
	
}
