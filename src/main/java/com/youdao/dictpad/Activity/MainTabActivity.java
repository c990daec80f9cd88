/*
 * Hosts three child activities (dictionary, translation, wiki) through ActivityGroup's
 * LocalActivityManager and shows one of them at a time in a frame beside a ListView of tab icons.
 * onCreate starts the shared query server if none exists, then builds the tab list and starts
 * every child. Finally goToTab picks the tab from the host intent's action and key_word extra. Tab
 * state lives in two places: nowTab is the tab shown, with -1 meaning none, and the adapter's
 * nowItemIndex is the highlighted icon. selectItem and switchTab keep the two in step. The
 * adapter's touch listeners swap pressed and normal icon images and restore an icon after enough
 * move events.
 */
package com.youdao.dictpad.Activity;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.webengine.WebDictQueryServer;

public class MainTabActivity extends ActivityGroup implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private static final int NUM_TAB = 3;
	/**
	 * The index into this array is the tab index and the LocalActivityManager id, so starting the
	 * same id again reaches the running child.
	 */
	private static final String tabID[] = { "dict", "tran", "wiki" };
	/**
	 * Static, so it is shared by every instance. init nulls each slot so a new instance builds
	 * fresh intents instead of reusing an older instance's.
	 */
	private static Intent intentArray[] = new Intent[NUM_TAB];
	private DictTabListAdapter adapter;
	/**
	 * -1 means nothing is shown yet. It also makes the next switchTab call rebuild the content for
	 * any index.
	 */
	private int nowTab = -1;
	private String word = null;

	/**
	 * Set in onResume and read in onPause to measure how long the screen was shown.
	 */
	private long resumeStatedTime;
	
	private void init() {
		initTabHead();
		// Must be cleared before initActivities, which builds the intents through getSwitchIntent.
		for (int i = 0; i < NUM_TAB; i++)
			intentArray[i] = null;
		initSettingButton();
		findViewById(R.id.tabListBar);
	}

	private void initSettingButton() {
		ImageButton settingButton = (ImageButton) findViewById(R.id.DictSettingButton);
		if (settingButton != null) {
			settingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainTabActivity.this.startActivity(new Intent(MainTabActivity.this, DictPreferenceActivity.class));
					// Resetting nowTab keeps switchTab from skipping the current tab on return.
					// selectItem(-1) passes the index < itemNum check and sets nowItemIndex to -1,
					// so no icon stays highlighted.
					nowTab = -1;
					adapter.selectItem(nowTab);
				}
			});
			settingButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.setting_menu_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.setting_menu);
					}
					// Returning false lets the click listener above still receive the touch.
					return false;
				}
			});
		}
	}

	/**
	 * Call order fixes the positions: dict is 0, translation is 1 and wiki is 2, matching tabID.
	 */
	private void initTabList() {
		adapter.addTab(R.drawable.dict_normal, R.drawable.dict_selected,
				R.drawable.dict_pressed);
		adapter.addTab(R.drawable.trans_normal, R.drawable.trans_selected,
				R.drawable.trans_pressed);
		adapter.addTab(R.drawable.wiki_normal, R.drawable.wiki_selected,
				R.drawable.wiki_pressed);
	}

	private void initTabHead() {
		adapter = new DictTabListAdapter(this);
		initTabList();
		ListView list = (ListView) findViewById(R.id.tabList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemSelectedListener(this);
	}

	private void initActivities() {
		// Every child is started once here so it exists before goToTab picks one. Their views are
		// not added to the container at this step.
		for (int i = NUM_TAB - 1; i >= 0; i--) {
			Log.d("lz", "tab index: " + i);
			getLocalActivityManager().startActivity(tabID[i], getSwitchIntent(i));
		}
	}

	private Intent getSwitchIntent(int index) {
		// A tab's intent is built only on its first request. Tab 0 gets a key_word extra only if
		// word is already set at that moment.
		if (intentArray[index] == null) {
			switch (index) {
				case 0 : {
					Bundle b = new Bundle();
					b.clear();
					if (!TextUtils.isEmpty(word)) {
						b.putString("key_word", word);
					}

					intentArray[index] = new Intent(MainTabActivity.this, MainDictActivity.class);
					intentArray[index].putExtras(b);
					break;
				}
				case 1 :
					intentArray[index] = new Intent(MainTabActivity.this, TransActivity.class);
					break;
				case 2 : 
					intentArray[index] = new Intent(MainTabActivity.this, WikiActivity.class);
					break;
				default :
					break;
			}
		}
		if (intentArray[index] != null) {
			// Every call copies the host intent's current extras over the cached ones, so a child
			// started again sees the latest key_word. A host intent with no extras clears them.
			intentArray[index].replaceExtras(getIntent().getExtras());
			// With SINGLE_TOP, starting an existing id with the same component hands the intent to
			// the running child rather than creating a new instance.
			intentArray[index].setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return (intentArray[index]);
	}

	private void switchTab(int index) {
		// Re-selecting the shown tab does nothing. nowTab is updated before the child is started.
		if (index != nowTab && index < NUM_TAB) {
			nowTab = index;
			FrameLayout container = (FrameLayout) findViewById(R.id.tabContent);
			container.removeAllViews();
			// the intent may be null, so check before starting the tab activity
			if (getSwitchIntent(index) != null) {
				// The container holds only the selected child's decor view, since it was emptied
				// above.
				container.addView(getLocalActivityManager().startActivity(tabID[index], getSwitchIntent(index)).getDecorView());
			}
		}
	}

	public void switchTab(Bundle bundle, String action) {
		// goToTab reads only getIntent(), so the bundle and action are stored on the host intent
		// first.
		getIntent().replaceExtras(bundle);
		getIntent().setAction(action);
		
		goToTab();
	}
	
	/**
	 * The tab is chosen by action: the two WIKI actions go to tab 2, QUERY_TRAN to tab 1 and
	 * QUERY_WEB to tab 0. Without a key_word extra or one of these actions the current tab is kept,
	 * or tab 0 on the first run.
	 */
	public void goToTab() {
		// Reset on every call so a word from an earlier intent cannot carry over.
		word = null;
		int tabIndex = -1;

		Intent intent = getIntent();
		
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				word = b.getString("key_word");
			}
			
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.youdao.intent.action.QUERY_ENTITY_WIKI") || 
					action.equals("com.youdao.intent.action.QUERY_LIST_WIKI")) {
					tabIndex = 2;
				}
				else if (action.equals("com.youdao.intent.action.QUERY_TRAN")) {
					tabIndex = 1;
				}
				else if (action.equals("com.youdao.intent.action.QUERY_WEB")) {
					tabIndex = 0;
				}
			}
		}
		
		// Worked case: action QUERY_TRAN with key_word "apple" gives tabIndex 1, stores "apple" in
		// the application bundle, highlights icon 1 and shows tab 1.
		if (word != null && tabIndex != -1) {
			DictApplication.getInstance().putBundleString("key_word", word);
			adapter.selectItem(tabIndex);
			switchTab(tabIndex);
		}
		else {
			// This branch does not call selectItem, so the highlighted icon is left as it was.
			switchTab(nowTab == -1 ? 0 : nowTab);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long startedTime = System.currentTimeMillis();
		// The query server is held statically on DictBaseActivity and is shared, so a later
		// instance reuses the running one.
		if (DictBaseActivity.QueryServer() == null) {
			WebDictQueryServer queryServer = new WebDictQueryServer(this);
			queryServer.start();
			DictBaseActivity.setQueryServer(queryServer);
		}
		DictApplication.getInstance().setTabActivity(this);
		setContentView(R.layout.main);

		init();
		// Order matters: init clears intentArray and creates the adapter, which initActivities and
		// goToTab then use.
		initActivities();
		goToTab();

		if (DictPreferences.getInstance().needShowLicense()) {
			Dialog licenseDialog = DictApplication.getInstance().showLicense(this);
			licenseDialog.show();
		}
		
		// Elapsed milliseconds for the whole of onCreate, including the license dialog, recorded
		// with a start counter.
		int creationLag = (int) (System.currentTimeMillis() - startedTime);
		DictStatistics.getInstance().increase(DictStatistics.MAIN_APP_START_TIMES);
		DictStatistics.getInstance().increase(DictStatistics.MAIN_APP_START_DURATION, creationLag);	
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		adapter.selectItem(arg2);
		
		// Clearing the host extras keeps a key_word from an earlier query action out of the next
		// child intent.
		getIntent().replaceExtras((Bundle) null);	// clear Intent Extras Data
		// nowTab still names the tab being left. Leaving tab 0 or 2 stores the current query
		// string under key_word.
		if (nowTab == 0 || nowTab == 2) {
			DictApplication.getInstance().putBundleString("key_word", DictBaseActivity.getQueryStr());
		}
		DictApplication.hideInputMethod(this, arg1);
		
		switchTab(arg2);
	}

	@Override
	protected void onDestroy() {
		// Children are finished and the query server is interrupted before history is saved and
		// the local activities are removed.
		DictApplication.getInstance().finisiAllAvaliableActivity();
		DictBaseActivity.interruptQueryServer();
		DictApplication.getInstance().saveHistory();
		getLocalActivityManager().removeAllActivities();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// History is loaded before super.onResume, which is where ActivityGroup resumes the
		// current child.
		DictApplication.getInstance().loadHistory();
		
		resumeStatedTime = System.currentTimeMillis();
		
		super.onResume();
		
		// Measures only the time spent in super.onResume.
		int resumedLag = (int) (System.currentTimeMillis() - resumeStatedTime);
		DictStatistics.getInstance().increase(DictStatistics.MAIN_APP_RESUME_TIMES);
		DictStatistics.getInstance().increase(DictStatistics.MAIN_APP_RESUME_DURATION, resumedLag);
	}

	@Override
	protected void onPause() {
		DictApplication.getInstance().saveHistory();
		
		// Time since onResume, which is how long the screen was visible.
		int showLag = (int) (System.currentTimeMillis() - resumeStatedTime);
		DictStatistics.getInstance().increase(DictStatistics.MAIN_APP_SHOW_DURATION, showLag);
		
		super.onPause();
		
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean value = super.dispatchTouchEvent(ev);
		// After normal dispatch, each ACTION_MOVE is counted by the adapter so a pressed icon can
		// be restored once the finger drifts.
		if ((ev.getAction() == MotionEvent.ACTION_MOVE) && adapter != null) { 
			adapter.touchedItemActionUp();
		}
		
		return value;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Holds normal, selected and pressed icon resources per tab position, up to NUM_TAB tabs, and
	 * tracks which icon is highlighted and which is being pressed.
	 */
	private class DictTabListAdapter extends BaseAdapter {
		private boolean isInited = false;
		private int maxItemNum;
		private int itemNum;
		private int[] itemImg;
		private int[] itemImgSelected;
		private int[] itemImgPressed;
		private Context mContext;
		/**
		 * Highlighted position. It starts at 0 and becomes -1 after the settings button is used.
		 */
		private int nowItemIndex;

		/**
		 * Set by selectItem so that a following move cannot reset a newly selected icon. Cleared
		 * again on each touch down.
		 */
		private boolean isToSwitchTab = false;
		/**
		 * Icon under the last ACTION_DOWN and the image to restore on it.
		 */
		private ImageView touchedItem = null;
		private int touchedItemRes = 0;
		/**
		 * Move events counted since the last ACTION_DOWN.
		 */
		private int moveTimes = 0;
		
		public DictTabListAdapter(Context ct) {
			mContext = ct;
			Init(NUM_TAB);
		}

		/**
		 * Sizes the three icon arrays to maxNum. addTab ignores any tabs beyond that.
		 */
		public void Init(int maxNum) {
			itemNum = 0;
			nowItemIndex = 0;
			maxItemNum = maxNum;
			itemImg = new int[maxItemNum];
			itemImgSelected = new int[maxItemNum];
			itemImgPressed = new int[maxItemNum];
			isInited = true;
		}

		public void addTab(int imgID, int selectedID, int pressedID) {
			if (isInited) {
				if (itemNum < maxItemNum) {
					itemImg[itemNum] = imgID;
					itemImgSelected[itemNum] = selectedID;
					itemImgPressed[itemNum] = pressedID;
					itemNum++;
					notifyDataSetChanged();
				}
			}
		}

		public void selectItem(int index) {
			// Only the upper bound is checked, so -1 from the settings button is accepted and
			// clears the highlight.
			if (index < itemNum && index != nowItemIndex) {
				isToSwitchTab = true;
				nowItemIndex = index;
				notifyDataSetChanged();
			}
		}

		private int getPressedTabIcon(int position) {
			// Positions at or past itemNum yield 0, meaning no image resource.
			return position >= itemNum ? 0 : itemImgPressed[position];
		}
		
		private int getSelectedTabIcon(int position) {
			return position >= itemNum ? 0 : itemImgSelected[position];
		}
		
		private int getTabIcon(int position) {
			return position >= itemNum ? 0 : itemImg[position];
		}
		
		@Override
		public int getCount() {
			return itemNum;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void touchedItemActionUp() {
			// Worked case: after a press, the 8th ACTION_MOVE makes moveTimes 8, which is more
			// than 7, so the pre-press image is put back and tracking stops. A selectItem call in
			// between blocks this.
			if (touchedItem != null && !isToSwitchTab) {
				moveTimes++;
				if (moveTimes > 7) {
					touchedItem.setImageResource(touchedItemRes);		
					touchedItem = null;
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A view without a ViewItem tag is inflated fresh. A recycled view reuses its cached
			// icon reference.
			if (convertView == null || convertView.getTag() == null) {
				View tmp = LayoutInflater.from(mContext).inflate(R.layout.main_tabhead_item, parent, false);
				ViewItem cache = new ViewItem();
				cache.icon = (ImageView)tmp.findViewById(R.id.TabIcon);
				tmp.setTag(cache);
				v = tmp;
			} else {
				v = convertView;
			}

			ViewItem view = (ViewItem)v.getTag();
			if (position == nowItemIndex) {
				view.icon.setImageResource(getSelectedTabIcon(position));
				// The selected tab uses its selected image for both states, so pressing it shows
				// no change.
				v.setOnTouchListener(new TabOnTouchListener(getSelectedTabIcon(position), getSelectedTabIcon(position)));
			} else {
				view.icon.setImageResource(getTabIcon(position));	
				v.setOnTouchListener(new TabOnTouchListener(getTabIcon(position), getPressedTabIcon(position)));
			}

			return v;
		}

		private class TabOnTouchListener implements View.OnTouchListener {
			private int imgRes = 0;
			private int imgPressedRes = 0;
			
			public TabOnTouchListener(int imgRes, int imgPressedRes) {
				this.imgRes = imgRes;
				this.imgPressedRes = imgPressedRes;
			}
			
			public boolean onTouch(View v, MotionEvent event) {
				ViewItem view = null;
				// Returns quietly if the tag is not a ViewItem.
				try {
					view = (ViewItem)v.getTag();
				} catch (Exception e) {
					return false;
				}
				
				if(view != null) {
					// Records the pressed icon and its current image, shows the pressed image, and
					// restarts the move count.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchedItem = view.icon;
						touchedItemRes = imgRes;
						touchedItem.setImageResource(imgPressedRes);
						moveTimes = 0;
						isToSwitchTab = false;
					}
				}

				// Not consuming the touch lets the ListView still deliver the item click.
				return false;
			}
		}
	}
	
	private static class ViewItem {
		public ImageView icon;
	}
}
