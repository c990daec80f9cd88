/*
 * Wiki search screen with a query box, a history list shown while the box is empty, and a web view
 * that shows results. Queries come from typing, a history tap, the history dialog or the
 * previous/next menu, and all of them reach queryEntity. queryEntity records the word in the
 * shared QueryWikiHistory, then shows a buffered result at once or starts an asynchronous fetch
 * with this activity as the handler. The web view client reports back through beforeLoading,
 * endLoading and gotRenderEvent, and asks for new lookups through queryWikiList and
 * queryWikiEntity. onResume consumes any word handed over in the application bundle.
 */
package com.youdao.dictpad.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryBaseHistory;
import com.youdao.dictpad.history.QueryWikiHistory;
import com.youdao.dictpad.utils.KeyboardUtils;
import com.youdao.dictpad.webengine.WebDictQueryServer;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;
import com.youdao.dictpad.widget.DictWebViewClient;

public class WikiActivity extends DictBaseActivity implements
		DictWebViewClient.QueryWikiHandler {


	private DictQueryInputView inputBox;
	private DictWebView resultBox;
	private ImageView clearButton;
	
	private UpdateHistoryReceiver historyUpdateReceiver;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts between
	 * those two calls.
	 */
	private class UpdateHistoryReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// An extra of 0, the default, means the history list was cleared.
			if (intent.getIntExtra("history", 0) == 0) {
				dictHistoryAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private ListView dictHistoryList;
	/**
	 * Backed directly by the QueryWikiHistory list, so any change to that list shows only after
	 * notifyDataSetChanged on this adapter.
	 */
	private ArrayAdapter dictHistoryAdapter;

	/**
	 * Copies the box text into the shared query string before querying it, and does nothing when
	 * the box is empty.
	 */
	private void DoWikiQuery() {
		if (!TextUtils.isEmpty(inputBox.getText())) {
			setQueryStr(inputBox.getText().toString());
			queryEntity(getQueryStr());
		}
	}

	/**
	 * Null or empty input leaves the box and the result unchanged.
	 */
	private void DoWikiQuery(String queryStr) {
		if (!TextUtils.isEmpty(queryStr)) {
			inputBox.setText(queryStr);
			DoWikiQuery();
		}
	}

	/**
	 * Must run after setContentView. The listeners below use resultBox and inputBox only when they
	 * fire, which is after every view has been found, and the final showWikiIndexPage needs all
	 * three views set.
	 */
	private void init() {
		clearButton = (ImageView) findViewById(R.id.WikiIconClearText);

		dictHistoryList = (ListView) findViewById(R.id.historyListView);
		dictHistoryAdapter = new ArrayAdapter<String>(this,
				R.layout.suggest_list_item, 
				QueryWikiHistory.getInstance().getHistory());
		dictHistoryList.setAdapter(dictHistoryAdapter);
		dictHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position >= 0) {
					String message = QueryWikiHistory.getInstance().getHistory()
							.get(position);
					DoWikiQuery(message);
					KeyboardUtils.hideSoftKeyboard(WikiActivity.this, inputBox);
					dictHistoryList.setVisibility(View.GONE);
				}
			}
		});

		inputBox = (DictQueryInputView) findViewById(R.id.WikiQueryBox);
		inputBox.setOnQueryRequestedListener(new DictQueryInputView.OnQueryRequestedListener() {

			@Override
			public void onQueryRequested(CharSequence queryText) {
				if (!TextUtils.isEmpty(queryText)) {
					queryEntity(queryText.toString());
				}
			}
		});
		inputBox.setOnQueryChangedListener(new DictQueryInputView.OnQueryChangedListener() {

			@Override
			public void onQueryChanged(CharSequence queryText) {
				// Empty text returns to the index state with history. Any text hides history and
				// shows the result view and the clear button.
				setQueryStr(queryText.toString());
				if (queryText.length() == 0) {
					showWikiIndexPage();
				} else {
					resultBox.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					dictHistoryList.setVisibility(View.GONE);
				}
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputBox.setText("");
				showWikiIndexPage();
			}
		});

		resultBox = (DictWebView) findViewById(R.id.WikiQueryResult);

		resultBox.getSettings().setJavaScriptEnabled(true);
		// The client sends load progress and link-driven list or entity requests back to this
		// activity through the QueryWikiHandler methods.
		DictWebViewClient webClient = new DictWebViewClient(this);

		webClient.setWikiHandler(this);
		resultBox.setWebViewClient(webClient);
		
		showWikiIndexPage();
	}

	protected void showWikiIndexPage() {
		clearButton.setVisibility(View.GONE);
		dictHistoryList.setVisibility(View.VISIBLE);
		resultBox.setVisibility(View.GONE);
	}

	/**
	 * Used for lookups started from the web view. It fills the box and hides the keyboard, but it
	 * neither records history nor calls queryEntity.
	 */
	protected void setWikiWithoutQuery(String queryStr) {
		inputBox.setText(queryStr.trim());
		// move cursor to end
		queryBoxSelectAll();
		// hide soft keyboard
		DictApplication.hideInputMethod(this, inputBox);
	}

	/**
	 * Despite its name it collapses the selection to the end: for "tea" the caret lands at 3.
	 */
	private void queryBoxSelectAll() {
		if (!TextUtils.isEmpty(inputBox.getText())) {
			inputBox.setSelection(inputBox.getText().length());
		}
	}

	private void addToHistory(String wiki) {
		QueryWikiHistory.getInstance().addHistory(wiki);
		dictHistoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Skipped when the query is empty or QueryServer() returns null. The word is added to history
	 * before the lookup, so it stays in the list even if the fetch fails.
	 */
	void queryEntity(String queryStr) {
		if (!TextUtils.isEmpty(queryStr)) {
			if (QueryServer() != null) {
				addToHistory(queryStr);
				String result = QueryServer().queryWikiInBuffer(queryStr);
				if (result == null) {
					// Buffer miss: this activity is passed as the handler for the later loading
					// and render callbacks.
					QueryServer().asyncQueryWikiEntity(queryStr, this);
				} else {
					resultBox.loadHtmlContent(result);
				}
				DictApplication.hideInputMethod(this, inputBox);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wiki);
		
		historyUpdateReceiver = new UpdateHistoryReceiver();
		IntentFilter it = new IntentFilter();
		it.addAction(Constant.HISTORY_WIKI_CLEAR);
		registerReceiver(historyUpdateReceiver, it);

		init();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void beforeLoading(int toRenderEvent) {
		// Only wiki list and entity events drive the loading indicator. Other event codes are
		// ignored here and in endLoading.
		switch (toRenderEvent) {
		case WebDictQueryServer.QUERY_WIKI_LIST:
		case WebDictQueryServer.QUERY_WIKI_ENTITY:
			resultBox.showStartLoadingForWiki();
			break;

		default:
			break;
		}

	}

	@Override
	public void endLoading(int renderedEvent) {
		switch (renderedEvent) {
		case WebDictQueryServer.QUERY_WIKI_LIST:
		case WebDictQueryServer.QUERY_WIKI_ENTITY:
			resultBox.showCancelLoading();
			break;
		default:
			break;
		}

	}

	@Override
	public void gotRenderEvent(int renderedEvent, Object result) {
		switch (renderedEvent) {
		case WebDictQueryServer.QUERY_WIKI_LIST:
			inputBox.selectAll();
			if (result == null) {
				resultBox.notifyConnectFailed();
			} else {
				resultBox.showWikiList((YDDictEntities.YDWikiListEntity) result);
			}
			break;

		case WebDictQueryServer.QUERY_WIKI_ENTITY:
			inputBox.selectAll();
			if (result == null) {
				resultBox.notifyConnectFailed();
			} else {
				// An entity query can resolve to a single entry or to a list. Anything that is not
				// a YDWikiEntity is cast to the list type.
				if (result instanceof YDDictEntities.YDWikiEntity) {
					resultBox.showWikiEntity((YDDictEntities.YDWikiEntity) result);
				} else {
					resultBox.showWikiList((YDDictEntities.YDWikiListEntity) result);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void queryWikiList(String word) {
		// Unlike queryEntity, this skips the buffer and history and always fetches asynchronously.
		setWikiWithoutQuery(word);
		QueryServer().asyncQueryWikiList(word, this);
	}

	@Override
	public void queryWikiEntity(String word) {
		setWikiWithoutQuery(word);
		QueryServer().asyncQueryWikiEntity(word, this);
	}
	

	// menu operation methods

	protected void doMoveNext() {
		// Moves the shared history cursor and queries that entry through queryEntity, which adds
		// it to history again.
		DoWikiQuery(QueryWikiHistory.getInstance().moveNext());
	}

	protected void doMovePrev() {
		DoWikiQuery(QueryWikiHistory.getInstance().movePrevious());
	}

	protected void doShowHistory() {
		// An empty history shows a toast instead of the dialog. A picked item goes through the
		// normal query path.
		if (!QueryWikiHistory.getInstance().isEmpty()) {
			QueryWikiHistory.getInstance().showHistoryDialog(this,
					new QueryBaseHistory.HistoryPickCallback() {

						@Override
						public void pickHistory(String pickedItem) {
							DoWikiQuery(pickedItem);
						}
					});
		} else {
			Toast.makeText(this, R.string.empty_history_tip, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(historyUpdateReceiver);
		super.onDestroy();
	}
	
	private void doBeforeStart() {
		// The bundle is cleared after reading, so the handed-over word is queried once rather than
		// on every resume.
		Bundle b = DictApplication.getInstance().getBundle();
		boolean runDo = false;
		if (b != null) {
			setQueryStr(b.getString(Constant.DATA_KEY_WORD));
			runDo = true;
			DictApplication.getInstance().clearBundle();
		}
		if (getQueryStr().length() >= 0) {
			inputBox.setText(getQueryStr());
		}
		if (runDo) {
			DoWikiQuery();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a handed-over word is loaded before the box gets focus and the
		// keyboard.
		doBeforeStart();
		inputBox.requestFocus();
		KeyboardUtils.showSoftKeyBoard(this, inputBox);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
