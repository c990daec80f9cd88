/*
 * Runs a dictionary lookup screen. Tapping the entry image opens an input bar with the history
 * list. Typing switches to the suggestion list and, for English, starts local lookups. Confirmed
 * words go through doDictQuery to the local or web dictionary via QueryServer(). Results arrive
 * asynchronously through beforeLoading, endLoading and gotRenderEvent, which render into the web
 * view and toggle the control bar. The stored query string (getQueryStr/setQueryStr) decides
 * whether doDictQuery runs at all, so callers clear it first to force a lookup. QueryWordsHistory
 * backs the history list and the prev/next arrows, and a broadcast receiver refreshes those arrows
 * when history is cleared.
 */
package com.youdao.dictpad.Activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryBaseHistory;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.parser.DictWordStemmer;
import com.youdao.dictpad.utils.DialogWebUseNotifier;
import com.youdao.dictpad.utils.KeyboardUtils;
import com.youdao.dictpad.webengine.DictJavaScriptHandler;
import com.youdao.dictpad.webengine.WebDictQueryServer;
import com.youdao.dictpad.widget.DictPronounceControlButton;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictSuggestAdapter;
import com.youdao.dictpad.widget.DictWebView;
import com.youdao.dictpad.widget.DictWebViewClient;
import com.youdao.dictpad.widget.SelectLanguageButton;

import java.util.ArrayList;

public class MainDictActivity extends DictBaseActivity implements DictWebViewClient.QueryDictHandler {
	/**
	 * Guards showIndex so the cache is cleared and the index page loaded only once; hideIndex
	 * resets it.
	 */
	private boolean isShowingIndex = false;
	private boolean isShowingSuggest = false;
	/**
	 * Set by gotRenderEvent when a web query fails, so queryInLocal runs a local lookup even
	 * though the stored query has not changed.
	 */
	private boolean isWebQueryFailed = false;
	/**
	 * Normally true. updateQuery sets it false before its own setText, so the text watcher only
	 * resets it to true instead of starting a second lookup. The onCreate watcher consumes it only
	 * in its non-empty branch, so an empty text leaves it false until the next non-empty edit.
	 */
	private boolean isQueryFromTextChange = true;
	private UpdateHistoryReceiver historyUpdateReceiver;
	private Context mainContext;
	private TextView cancelText ;
	
	private DictQueryInputView inputBox;

	private SelectLanguageButton selectLanguage;
	private ListView dictSuggestList;
	private DictSuggestAdapter dictSuggestAdapter;
	private ListView dictHistoryList;
	private ArrayAdapter dictHistoryAdapter;
	private DictWebView resultBox;
	private ImageView inputEntry , clearButton ;
	private LinearLayout inputEntryLayout , linkSchool , linkNote, linkMore ;
	private RelativeLayout inputLayout , linkLayout;
	private DictPronounceControlButton doPronunceBtn;

	private View btnControl ;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.dict_main_activity);
 
		// Listens for the "history_word_clear" action; onDestroy unregisters the same receiver, so
		// the two calls must stay paired.
		historyUpdateReceiver = new UpdateHistoryReceiver(); 
		IntentFilter filter = new IntentFilter();    
		filter.addAction("history_word_clear");   
		registerReceiver(historyUpdateReceiver, filter);  
		mainContext = this;
		
		inputLayout = (RelativeLayout) findViewById(R.id.input_layout);
		inputEntryLayout = (LinearLayout) findViewById(R.id.input_box_entry);
		inputEntry = (ImageView) findViewById(R.id.input_box_entry_text);
		linkLayout = (RelativeLayout) findViewById(R.id.pic_link_layout);
		inputBox = (DictQueryInputView)findViewById(R.id.DictQueryBox);
		
		clearButton = (ImageView)findViewById(R.id.DictIconClearText);	
		selectLanguage = (SelectLanguageButton)findViewById(R.id.DictTypeSelector);
		dictSuggestList = (ListView)findViewById(R.id.suggestListView);
		dictHistoryList = (ListView)findViewById(R.id.historyListView);
		resultBox = (DictWebView)findViewById(R.id.DictQueryResult);
		cancelText = (TextView)findViewById(R.id.cancel); 
		doPronunceBtn = (DictPronounceControlButton)findViewById(R.id.DictDoPronounce);
		btnControl = findViewById(R.id.mainDictBtns); 
		linkSchool = (LinearLayout) findViewById(R.id.link1_layout);
		linkNote = (LinearLayout) findViewById(R.id.link2_layout);
		linkMore = (LinearLayout) findViewById(R.id.link3_layout);

		addButton(R.id.DictNextButton, R.drawable.right_arrow,R.drawable.right_arrow_pressed);
		addButton(R.id.DictPreButton, R.drawable.left_arrow,R.drawable.left_arrow_pressed);	
		
		// JavaScript must be enabled for the page to reach the handler exposed as "bridge"; the
		// web client reports dictionary events back here through the QueryDictHandler methods.
		resultBox.getSettings().setJavaScriptEnabled(true);
		DictJavaScriptHandler handler = new DictJavaScriptHandler(true, resultBox); 
		resultBox.addJavascriptInterface(handler, "bridge");  
		DictWebViewClient webClient = new DictWebViewClient(this);
		webClient.setDictHandler(this);
		resultBox.setWebViewClient(webClient);	
		
		
		// Built over the list getHistory() returns; gotRenderEvent calls notifyDataSetChanged
		// after every result so new entries show up.
		dictHistoryAdapter = new ArrayAdapter(this, R.layout.suggest_list_item, QueryWordsHistory.getInstance().getHistory());	
		dictHistoryList.setAdapter(dictHistoryAdapter);
		dictHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The word is read again from the history singleton by position. setQueryStr("")
				// lets updateQuery proceed even when the tapped word equals the stored query: with
				// "apple" stored and "apple" tapped, TextUtils.equals would otherwise return true
				// and nothing would load.
				if (position >= 0){
					String word = QueryWordsHistory.getInstance().getHistory().get(position);
					
					addToHistory(word);
					setQueryStr("");
					updateQuery(word);
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					dictHistoryList.setVisibility(View.GONE);
					dictSuggestList.setVisibility(View.GONE);
					resultBox.setVisibility(View.VISIBLE);
					Log.d("TEST","queryChanged "+word);				
				}
				
			}
			
		});
		
		// hide the soft keyboard while the history list scrolls
		dictHistoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					break;
				}
				// Only touch scrolling and flinging hide the keyboard; reaching the idle state
				// does nothing.
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				{
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					break;
				}
				}
			}
			
		});
		
		
		
		
		// Created with null data; text reaches it later through changeSuggest in the text watcher,
		// doDictQuery and the language listener.
		dictSuggestAdapter = new DictSuggestAdapter(this,null,QueryServer(),R.layout.suggest_list_item);
		dictSuggestList.setAdapter(dictSuggestAdapter);

		// Same keyboard behaviour as the history list while the suggestions scroll.
		dictSuggestList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				{
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					break;
				}
				}
			}
			
		});
		dictSuggestList.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releases the pressed row on finger up. Returning false leaves the touch to the
				// list, so scrolling and item clicks still work.
				if ((event.getAction() == MotionEvent.ACTION_UP) && dictSuggestAdapter != null){					
					dictSuggestAdapter.releaseTouchedItem();
				}
				
				return false;
			}

		});
		dictSuggestList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus selects row 0 and losing it passes -1; the adapter is redrawn
				// either way so the highlight matches.
				if (dictSuggestAdapter != null){
					if (hasFocus)
						dictSuggestAdapter.SelectItem(0);
					else
						dictSuggestAdapter.SelectItem(-1);
					dictSuggestAdapter.notifyDataSetChanged();
				}
				
			}
		});
		dictSuggestList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selection is mirrored into the adapter only while the list itself has focus.
				if (dictSuggestList.isFocused()){
					dictSuggestAdapter.SelectItem(position);
					dictSuggestAdapter.notifyDataSetChanged();
				}				
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		dictSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0){
					Cursor cur = (Cursor) parent.getItemAtPosition(position);
					// Each suggestion row is a Cursor positioned on the clicked item; its "word"
					// column is trimmed before it is queried.
					String word = cur.getString(cur.getColumnIndex("word")).trim();												
					
					addToHistory(word);
					setQueryStr("");
					updateQuery(word);
					KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
					dictSuggestList.setVisibility(View.GONE);
					resultBox.setVisibility(View.VISIBLE);
					Log.d("TEST","queryChanged "+word);					
				}				
			}	
		});
		
		
		inputEntry.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				inputLayout.setVisibility(View.VISIBLE);
				inputEntryLayout.setVisibility(View.GONE);
				linkLayout.setVisibility(View.GONE);
				dictHistoryList.setVisibility(View.VISIBLE);
				// Clearing the text runs the watcher's empty branch, which calls showHistoryRecord
				// while the box has focus.
				inputBox.setText("");
				inputBox.requestFocus();
				KeyboardUtils.showSoftKeyBoard(MainDictActivity.this, inputBox);				
			}});
		
		cancelText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// INVISIBLE rather than GONE keeps the input bar's space in the layout while the
				// entry image is shown again.
				inputLayout.setVisibility(View.INVISIBLE);
				inputEntryLayout.setVisibility(View.VISIBLE);
				linkLayout.setVisibility(View.VISIBLE);
				dictHistoryList.setVisibility(View.GONE);
				dictSuggestList.setVisibility(View.GONE);
				resultBox.setVisibility(View.GONE);
				btnControl.setVisibility(View.GONE);
				KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);				
			}});
		
		clearButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				inputBox.setText("");		
				// Clearing the stored query means the next doDictQuery treats any text as new.
				setQueryStr("");
				inputBox.requestFocus();
				KeyboardUtils.showSoftKeyBoard(MainDictActivity.this, inputBox);				
				showHistoryRecord();
			}});
		
		// 查询内容初始化
			if (getQueryStr().length() > 0)
			{
				inputBox.setText(getQueryStr());
			}
			inputBox.setOnQueryRequestedListener(new DictQueryInputView.OnQueryRequestedListener() {
				@Override
				public void onQueryRequested(CharSequence query) {				
					// Empty requests are ignored, so the stored query and the result view stay as
					// they are.
					if (!TextUtils.isEmpty(query)) {
						updateQuery(query.toString());
					}
				}
			});	
			
			inputBox.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable arg0) {
					String inputText = inputBox.getText().toString() ; 
					// Only user editing (input focused) hides the result. The prev/next handlers
					// clear focus before updateQuery changes the text, so the result stays
					// visible.
					if (inputBox.hasFocus()){
						resultBox.setVisibility(View.GONE);
					}
					if (!(inputText.equals(""))){
						dictHistoryList.setVisibility(View.GONE);
						if (inputBox.hasFocus()){
							dictSuggestList.setVisibility(View.VISIBLE);
						}
						clearButton.setVisibility(View.VISIBLE);
						// A false flag means updateQuery wrote the text and will start the lookup
						// itself; here it is only reset.
						if (!isQueryFromTextChange){
							Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange);
							isQueryFromTextChange = true;
						}
						else{
							Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange +" "+inputText);
							String inputWord = "";
							// The lookup uses what deleteStrSpace returns for the text; if that is
							// empty the screen goes back to the index.
							if( !TextUtils.isEmpty(inputText)){
								inputWord = deleteStrSpace(inputText);
							}

							if (TextUtils.isEmpty(inputWord))
							{
								setQueryStr("");
								showIndex();
							}
							else if (DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID){
								hideIndex();
								setQueryStr(inputWord);
							}
							else{	
								hideIndex();
								
								// Suggestions get the raw text, but the stored query and the async
								// local lookup get the processed word. The result comes back in
								// gotRenderEvent as QUERY_LOCAL_DICT.
								dictSuggestAdapter.changeSuggest(inputBox.getText().toString());
								setQueryStr(inputWord);	
								QueryServer().asyncQueryLocalDict(getQueryStr(),MainDictActivity.this);
								Log.d("TEST", "addTextChangedListener "+getQueryStr());	
								btnControl.setVisibility(View.VISIBLE);
								doPronunceBtn.setQueryWord(getQueryStr());
								doPronunceBtn.notifyBtnStateChange();
							}
						}
					}
					else{
						showHistoryRecord();
						
					}
					
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}	
				
			});	

			inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {					
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// While typing both arrows are disabled with their greyed images. On focus
					// loss they are re-evaluated only when focus moved to the result view.
					if (hasFocus){
						findViewById(R.id.DictNextButton).setEnabled(false);
						findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow_none);
						findViewById(R.id.DictPreButton).setEnabled(false);
						findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow_none);	
					}
					else{
						if (resultBox.hasFocus()){
							setNextButtonEnabled();
							setPrevButtonEnabled();
						}
					}
				}
			});
			
			inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The search action is always consumed (true), even for blank text, which is
					// trimmed and then ignored. Other actions return false for default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String word = inputBox.getText().toString().trim();
						if (!word.equals(""))
						{
							addToHistory(word);
							setQueryStr("");
							updateQuery(word);
							KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);	
							dictSuggestList.setVisibility(View.GONE);
							resultBox.setVisibility(View.VISIBLE);
						}
						return true;
					} 					
					return false;
				}
			});
	}
	/**
	 * Restores the typing state: arrows disabled, result, controls and suggestions hidden. The
	 * history list appears only if the input box has focus.
	 */
	private void showHistoryRecord() {
		
		findViewById(R.id.DictNextButton).setEnabled(false);
		findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow_none);
		findViewById(R.id.DictPreButton).setEnabled(false);
		findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow_none);
		clearButton.setVisibility(View.GONE);
		resultBox.setVisibility(View.GONE);
		btnControl.setVisibility(View.GONE);
		dictSuggestList.setVisibility(View.GONE);			
		if (inputBox.hasFocus()){			
			dictHistoryList.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onResume(){
		// The statistics upload is tried and any pending intent word is applied before the base
		// class resumes.
		DictApplication.getInstance().TryToUploadStatistic(this);
		doBeforeStart();

		// 媒体类型线路
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		 unregisterReceiver(historyUpdateReceiver);
		super.onDestroy();
	}

	/**
	 * Applies a word handed over through the application's bundle. Example: with key_word "hello"
	 * and an empty box, the box is set to "hello", the stored query cleared, and doDictQuery sees
	 * "" differ from "hello" and queries.
	 */
	private void doBeforeStart() {
		
		boolean toQueryWord = false;
		Bundle bundle = DictApplication.getInstance().getBundle(); 

		// 如果由意图打开，则取出要查询的词
		if (bundle != null) 
		{
			// clearBundle below makes the handed-over word apply once only.
			setQueryStr(bundle.getString("key_word"));
			toQueryWord = true;
			// 将应用设置回初始状态
			DictApplication.getInstance().clearBundle();
		}
		
		// 已经由意图给定了一个查询，则直接使用
		if (getQueryStr().length() >= 0 && !getQueryStr().equals(inputBox.getText().toString()))
		{
			inputBox.setText(getQueryStr());
			// 应用意图到查询中
			if (toQueryWord)
			{
				setQueryStr("");
				doDictQuery();
			}
		}

		
	}

	/**
	 * Another wiring of the same views with more buttons, tiled backgrounds, an Enter-key query
	 * and the language selector. Its text watcher has no visibility handling.
	 */
	private void init() {
		mainContext = this;
		
		addButton(R.id.DictNextButton, R.drawable.right_arrow,R.drawable.right_arrow_pressed);
		addButton(R.id.DictPreButton, R.drawable.left_arrow,R.drawable.left_arrow_pressed);
		addButton(R.id.DictHistoryButton, R.drawable.history_menu,R.drawable.history_menu_pressed);
		addButton(R.id.DictQueryButton, R.drawable.search_button,R.drawable.search_button_pressed);
		addButton(R.id.DictIconClearText);	
		dictSuggestList = (ListView)findViewById(R.id.suggestListView);
		if (dictSuggestList != null){
			// The small bitmaps repeat in both directions to fill the view; dithering smooths the
			// colour steps.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.dict_list_bg_middle); 
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			bd.setDither(true);//防抖动		
			dictSuggestList.setBackgroundDrawable(bd);
		}
		View listButton = findViewById(R.id.list_show_hide);
		if (listButton != null){
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.list_bt_middle); 
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			bd.setDither(true);//防抖动		
			listButton.setBackgroundDrawable(bd);
		}

		inputBox = (DictQueryInputView)findViewById(R.id.DictQueryBox);

		// 查询内容初始化
			if (getQueryStr().length() > 0)
			{
				inputBox.setText(getQueryStr());
			}
			inputBox.setOnQueryRequestedListener(new DictQueryInputView.OnQueryRequestedListener() {
				@Override
				public void onQueryRequested(CharSequence query) {				
					if (!TextUtils.isEmpty(query)) {
						updateQuery(query.toString());
					}
				}
			});
			inputBox.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable arg0) {

					// Same flag handling as the onCreate watcher, checked before the text is
					// looked at, so here an empty text also consumes it.
					if (!isQueryFromTextChange){
						Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange);
						isQueryFromTextChange = true;
					}
					else{
						String inputText = inputBox.getText().toString() ;
						Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange +" "+inputText);
						String inputWord = "";
						if( !TextUtils.isEmpty(inputText)){
							inputWord = deleteStrSpace(inputText);
						}

						if (TextUtils.isEmpty(inputWord))
						{
							setQueryStr("");
							showIndex();
						}
						else if (DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID){
							hideIndex();
							setQueryStr(inputWord);
						}
						else{	
							hideIndex();
							dictSuggestAdapter.changeSuggest(inputBox.getText().toString());
							setQueryStr(inputWord);	
							QueryServer().asyncQueryLocalDict(getQueryStr(),MainDictActivity.this);
							Log.d("TEST", "addTextChangedListener "+getQueryStr());	
						
							btnControl.setVisibility(View.VISIBLE);
				
							doPronunceBtn.setQueryWord(getQueryStr());
							doPronunceBtn.notifyBtnStateChange();
						}
					}
					
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}	
				
			});	
			// Enter 键直接查询
			inputBox.setOnKeyListener(new View.OnKeyListener() {	
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down events are handled, so one press gives one query; null events
					// are passed on.
					if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
					{
						return false;
					}
					switch(keyCode)
					{  
					case KeyEvent.KEYCODE_ENTER:  
						// Enter clears the stored query to force doDictQuery. Returning true keeps
						// the key from reaching the text field.
						setQueryStr("");
						doDictQuery();   
						KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);			
						return true;
					}
					return false;
				}
			});	
		

		resultBox = (DictWebView)findViewById(R.id.DictQueryResult);
		resultBox.getSettings().setJavaScriptEnabled(true);
		DictJavaScriptHandler handler = new DictJavaScriptHandler(true, resultBox); 
		resultBox.addJavascriptInterface(handler, "bridge");  
		DictWebViewClient webClient = new DictWebViewClient(this);
		webClient.setDictHandler(this);
		resultBox.setWebViewClient(webClient);	
		
		doPronunceBtn = (DictPronounceControlButton)findViewById(R.id.DictDoPronounce);
		btnControl = findViewById(R.id.mainDictBtns);
		selectLanguage = (SelectLanguageButton)findViewById(R.id.DictTypeSelector);
		// The selector starts on the application's current language before the listener is
		// attached.
		selectLanguage.setLanguage(DictApplication.getInstance().getLanguageId());
		selectLanguage.setLanguageChangedListener(new SelectLanguageButton.LanguageChangedListener() {
			public void languageChanged(int newLanguage) {		
				// Suggestions apply only to English. The stored query is then cleared so
				// doDictQuery re-runs the current text in the new language.
				if (DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID){
					isShowingSuggest = false;
				}
				else{
					isShowingSuggest = true;
				}
				if (!TextUtils.isEmpty(getQueryStr()) && isShowingSuggest){
					dictSuggestAdapter.changeSuggest(getQueryStr());
				}
				setQueryStr("");
				doDictQuery();
			}
		});
	}
	

	/**
	 * Does nothing when the box text equals the stored query. The text is stored before the notice
	 * dialog, so after Cancel a repeat call still does nothing until the stored query is cleared.
	 */
	private void doDictQuery() {
		
		String queryStr = inputBox.getText().toString();
		if (!getQueryStr().equals(queryStr))
		{
			
			setQueryStr(queryStr);

			// 显示用户协议
			DialogWebUseNotifier.getNotifyDlg(mainContext, new DialogWebUseNotifier.WebUseNotifierEventHandler() {
				public void onOK() {
					dictSuggestAdapter.changeSuggest(getQueryStr());
					// English goes through queryDict, which may still go to the web first.
					// Every other language always uses the web dictionary.
					if (DictApplication.getInstance().getLanguageId() == Constant.ENGLISH_ID){
						queryDict(getQueryStr());
					}
					else{
						queryWebDict(getQueryStr());
					}
					btnControl.setVisibility(View.VISIBLE);
					
					doPronunceBtn.setQueryWord(getQueryStr());
					doPronunceBtn.notifyBtnStateChange();
				}
				public void onCancel() {}
			});
		}

	}
	
	/**
	 * Offers the stemmer's word and that word plus "e": for "mak" the choices are "mak" and
	 * "make". Picking one runs updateQuery with it.
	 */
	private void raiseSelectDialog(String word)
	{
		final ArrayList<String> matchs = new ArrayList<String>();
		matchs.add(word);
		matchs.add(word + "e");
		new AlertDialog.Builder(this)
		.setTitle(R.string.select_stemmer_result)
		.setItems(matchs.toArray(new CharSequence[0]),
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String selWord = matchs.get(item);
				updateQuery(selWord);
				
			}
		})
		.create()
		.show();
	}

	/**
	 * The arrows depend on the history position, so they are refreshed after every insertion.
	 */
	private void addToHistory(String word) {
		QueryWordsHistory.getInstance().addHistory(word);
		setNextButtonEnabled();
		setPrevButtonEnabled();
		
	}

	private void queryWebDict(String word) {
		// An empty word shows the index. With no query server the call does nothing.
		if (TextUtils.isEmpty(word)) {
			showIndex();
		} else if (QueryServer() != null) {
			// A buffered page is shown at once. Only a buffer miss starts a web request, which
			// answers through gotRenderEvent with QUERY_WEB_DICT.
			String content = QueryServer().queryWordInBuffer(word);
			if (content == null) {
				QueryServer().asyncQueryWebDict(word, this);
			}
			else {
				resultBox.loadHtmlContent(content);
			}
			
		}
		
	}

	private void queryDict(String word) {
		// No query server means no lookup and no change to the view.
		if (QueryServer() != null){
			// The web-first setting sends English queries to the web, which falls back to local
			// on failure.
			if (DictApplication.getInstance().isQueryWebFirst()) {
				queryWebDict(word);
			}
			else {
				QueryServer().asyncQueryLocalDict(word,this);
				
			}
		}
		
	}

	private void updateQuery(String query) {	
		// Example: with "cat" stored and "dog" requested, the flag is set false, the box shows
		// "dog" and the watcher only resets the flag. The stored query is then cleared, so
		// doDictQuery sees "" differ from "dog" and queries. Equal words, null included, skip all
		// of this.
		if (!TextUtils.equals(query, getQueryStr())) {
			isQueryFromTextChange = false;			
			inputBox.setText(query);
			// Puts the cursor after the last character of the new text.
			inputBox.setSelection(inputBox.length());	
			setQueryStr("");
			doDictQuery();
		}
	}

	protected void showIndex() {
		if (!isShowingIndex) {
			isShowingIndex = true;
			// The cache is cleared with its disk files before the index page is shown, and the
			// control bar is hidden with it.
			resultBox.clearCache(true);
			resultBox.showIndex();
			btnControl.setVisibility(View.GONE);
		}
	}
	
	protected void hideIndex() {
		// Only resets the guard; the view is changed by whatever result is shown next.
		if (isShowingIndex) {
			isShowingIndex = false;
		}
	}
	
	protected void queryInLocal(String query) {
		if (TextUtils.isEmpty(query))
		{
			showIndex();
		}
		else {
			hideIndex();
			// 内容未改变时不做查询
			if (QueryServer() != null && (!getQueryStr().equals(query) || isWebQueryFailed)) {
				isWebQueryFailed = false;
				setQueryStr(query);
				QueryServer().asyncQueryLocalDict(query,this);
			}
		}
	}
	
	protected void doMoveNext() {
		// The word the history returns after moving goes through updateQuery, which skips it if it
		// equals the stored query.
		updateQuery(QueryWordsHistory.getInstance().moveNext());
	}
	
	protected void doMovePrev() {
		updateQuery(QueryWordsHistory.getInstance().movePrevious());
	}
	
	protected void setNextButtonEnabled() {
		// When enabled the normal and pressed images are registered again through addButton; when
		// disabled the greyed image is set.
		if (QueryWordsHistory.getInstance().enableMoveNext()) {
			findViewById(R.id.DictNextButton).setEnabled(true);
			findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow);
			addButton(R.id.DictNextButton, R.drawable.right_arrow,R.drawable.right_arrow_pressed);
			}
		else {
			findViewById(R.id.DictNextButton).setEnabled(false);
			findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow_none);
		}
	}
	
	protected void setPrevButtonEnabled() {
		if (QueryWordsHistory.getInstance().enableMovePrevious()) {
			findViewById(R.id.DictPreButton).setEnabled(true);	
			findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow);
			addButton(R.id.DictPreButton, R.drawable.left_arrow,R.drawable.left_arrow_pressed);
			}
		else {
			findViewById(R.id.DictPreButton).setEnabled(false);
			findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow_none);
		}
	}
	
	protected void doShowHistory() {
		// An empty history gives a short toast instead of the picker dialog.
		if (!QueryWordsHistory.getInstance().isEmpty()) {
			QueryWordsHistory.getInstance().showHistoryDialog(this, new QueryBaseHistory.HistoryPickCallback() {
				
				public void pickHistory(String query) {
					// 更新查询内容
					updateQuery(query);
				}
			});
		}
		else
		{
			Toast.makeText(this,R.string.empty_history_tip, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.DictPreButton:
			// Focus is cleared first so the watcher keeps the result visible while the box text
			// changes, and the arrows are refreshed after the move.
			inputBox.clearFocus();
			doMovePrev();
			setNextButtonEnabled();
			setPrevButtonEnabled();
			break;
			
		case R.id.DictNextButton:
			inputBox.clearFocus();
			doMoveNext();
			setNextButtonEnabled();
			setPrevButtonEnabled();
			break;
			
		case R.id.DictQueryButton:
			// Clearing the stored query forces doDictQuery even when the text has not changed.
			setQueryStr("");
			doDictQuery();
			KeyboardUtils.hideSoftKeyboard(MainDictActivity.this, inputBox);
			break;
			
		case R.id.DictHistoryButton:
			doShowHistory();
			break;
		}
	}

	@Override
	public void beforeLoading(int state) {
		// Only web queries show and cancel the loading indicator; local lookups do not.
		switch (state) {
		case WebDictQueryServer.QUERY_WEB_DICT:
			resultBox.showStartLoadingForDict();
			break;
		}
		
	}

	@Override
	public void endLoading(int state) {
		switch (state) {
		case WebDictQueryServer.QUERY_WEB_DICT:
			resultBox.showCancelLoading();
			break;
		}
	}

	@Override
	public void gotRenderEvent(int event, Object result) {
		switch (event) {
		case WebDictQueryServer.QUERY_WEB_DICT:
			// A null web result means the request failed: the failure notice is shown and the
			// trimmed box text is looked up locally instead.
			if (result == null) {
				resultBox.notifyConnectFailed();
				isWebQueryFailed = true;
				queryInLocal(inputBox.getText().toString().trim());
			} else {
				YDDictEntities.YDWebDictEntity dictResult = (YDDictEntities.YDWebDictEntity) result;
				// The result is shown and buffered with the history, so queryWebDict can later
				// load it without a request. The control bar is hidden when the text contains the
				// sorry message string.
				resultBox.showAndBufferWebDict(dictResult,QueryWordsHistory.getInstance());
				if (dictResult.result.contains(DictApplication.getInstance().getString(R.string.dict_sorry_msg)))
				{
					btnControl.setVisibility(View.GONE);
				}
				else
				{
					btnControl.setVisibility(View.VISIBLE);
				}
			}
			doPronunceBtn.notifyBtnStateChange();
			break;
		case WebDictQueryServer.QUERY_LOCAL_DICT:
			// An empty stored query, for example after the box was cleared before the lookup
			// finished, shows the index instead of the late result.
			if (TextUtils.isEmpty(getQueryStr())) {
				showIndex();
			}
			else {
				hideIndex();
				// A null local result leaves the view as it was; only the pronounce button state
				// is refreshed.
				if (result != null) {
					YDDictEntities.YDLocalDictEntity dictResult = (YDDictEntities.YDLocalDictEntity) result;
					resultBox.showLocalDict(dictResult);
					if (!dictResult.isEmpty())
					{
						btnControl.setVisibility(View.VISIBLE);
					}
					else
					{
						btnControl.setVisibility(View.GONE);
					}
				}
				doPronunceBtn.notifyBtnStateChange();
			}
			break;
		}
		// Runs after every event type, so the history list reflects words added while the query
		// ran.
		dictHistoryAdapter.notifyDataSetChanged();
		
	}
	

	@Override
	public void gotoOfflineDict() {
	}
	
	@Override
	public void queryBackWord(String word) {
		// A word found in the local dictionary is queried as is. Otherwise the stemmer's form is
		// used, and when hasDup reports more than one form the user picks from a dialog.
		if (QueryServer().inLocalDict(word)) {
			updateQuery(word);
		} else {
			DictWordStemmer stemmer = new DictWordStemmer(word);
			if (!stemmer.hasDup())
			{
				updateQuery(stemmer.toString());
			}
			else {
				raiseSelectDialog(stemmer.toString());
			}
		}
	}

	@Override
	public void queryWord(String word) {
		// Empty words are queried but not added to history. Besides updateQuery's own path,
		// queryWebDict is called directly, so the web dictionary (or its buffer) is used for this
		// word.
		if (!TextUtils.isEmpty(word)) {
			addToHistory(word);
		}
		updateQuery(word);
		queryWebDict(word);
	}
	
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reacts only to a zero "history" count, refreshing both arrows once the history is emptied.
	 */
	private class UpdateHistoryReceiver extends BroadcastReceiver {
		@Override    
		public void onReceive(Context context, Intent intent) {    
			int count = intent.getExtras().getInt("history");
			if (count == 0)
			{
				setNextButtonEnabled();
	 			setPrevButtonEnabled();
			}
		}   		
	}		


}
