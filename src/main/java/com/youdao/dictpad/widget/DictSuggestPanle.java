package com.youdao.dictpad.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.youdao.dictpad.Activity.DictBaseActivity;
import com.youdao.dictpad.R;

/**
 * dictionary suggest panle
 */
public class DictSuggestPanle extends LinearLayout {
	//panle can be open or closed
	public static int PANLE_ENABLE_OPEN = 1;
	public static int PANLE_ENABLE_CLOSE = 2;
	//invoked when a suggested word is clicked
	public interface QueryChangedListener{
		void queryChanged(String word);
	}
	//suggest will allocate an adapter to hold data
	private DictSuggestAdapter dictSuggestAdapter = null;
	//the button to open / close the panle
	private ImageButton dictSuggestButton = null;
	//the listView showing the suggestions
	private ListView dictSuggestList = null;
	
	private int panleStatus;
	
	private QueryChangedListener queryListener = null;
	private View suggestArea = null;
	private View suggestHideArea = null;
	
	/**
	 * constructor function
	 * @param context 	:the context
	 * @param suggestList :a suggest listView 
	 * @param suggestButton:a button to hide or display the listview
	 * @param suggestView 		:wrapping area to hide or show
	 * @param suggestHide 		:area shown while the list is hidden
	 */
	public DictSuggestPanle(Context context, ListView suggestList, 
			ImageButton suggestButton, View suggestView, View suggestHide) {
		super(context);
		// The button is wired before the list, and both are wired before setPanleStatus, which
		// uses the button.
		initSuggestButton(suggestButton);
		initSuggestList(context,suggestList);
		suggestArea = suggestView;
		suggestHideArea = suggestHide;
		
		if(suggestHideArea != null){
			// The bitmap is tiled in both directions so it fills the hide area at any size.
			Bitmap mShowHideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_hide_middle);
			BitmapDrawable hideAreaDrawable = new BitmapDrawable(mShowHideBitmap);
			hideAreaDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			hideAreaDrawable.setDither(true);
			suggestHideArea.setBackgroundDrawable(hideAreaDrawable);
		}
		
		// setPanleStatus dereferences both areas, so suggestView and suggestHide must not be null,
		// even though the check above allows a null hide area. The panel starts closed.
		this.setPanleStatus(PANLE_ENABLE_CLOSE);
	}
	
     /**
      * 
      * @param queryListener a listener to listen the query changing
      */
	public void setQueryChangedListener(QueryChangedListener queryListener) {
		this.queryListener = queryListener;
	}
	
	/**
	 * a helper function used to initialize the listView reference
	 * @param context
	 * @param suggestList 
	 */
	private void initSuggestList(Context context, ListView suggestList){
		dictSuggestAdapter = new DictSuggestAdapter(context, null, DictBaseActivity.QueryServer(), R.layout.main_suggest_item);
		this.dictSuggestList = suggestList;
		dictSuggestList.setAdapter(dictSuggestAdapter);
		dictSuggestList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP && dictSuggestAdapter != null){
					dictSuggestAdapter.releaseTouchedItem();
				}
				// Returning false lets the list still scroll and deliver item clicks. ACTION_UP
				// only clears the touched-row highlight.
				return false;
			}
		});
		
		dictSuggestList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (dictSuggestAdapter != null) {
					if (hasFocus) {
						// Gaining focus highlights the first row, and -1 clears the highlight.
						// notifyDataSetChanged redraws the rows with the new state.
						dictSuggestAdapter.SelectItem(0);						
					} else {
						dictSuggestAdapter.SelectItem(-1);
					}
					dictSuggestAdapter.notifyDataSetChanged();			
				}
				
			}
		});
		
		dictSuggestList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Selection is tracked only while the list has focus, so the highlight follows
				// D-pad moves and not touch-mode selection.
				if (dictSuggestList.isFocused()) {
					dictSuggestAdapter.SelectItem(arg2);
					dictSuggestAdapter.notifyDataSetChanged();		
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		dictSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position >= 0){
					Cursor cursor = (Cursor)(parent).getItemAtPosition(position);
					// The cursor must have a "word" column, and the value is trimmed before it is
					// passed to the listener.
					String query = cursor.getString(cursor.getColumnIndex("word")).trim();
					if (queryListener != null) {
						queryListener.queryChanged(query);
					}
				}
			}
        });
	}
	
	/**
	 * a helper function to initialize the button 
	 * @param suggestButton
	 */
	private void initSuggestButton(ImageButton suggestButton){
		dictSuggestButton = suggestButton;
		dictSuggestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(panleStatus == PANLE_ENABLE_CLOSE){
					setPanleStatus(PANLE_ENABLE_OPEN);
					
				}else if(panleStatus == PANLE_ENABLE_OPEN){
					setPanleStatus(PANLE_ENABLE_CLOSE);
				}
			}
		});
	}
	
	/**
	 * shows or hides the suggest area
	 * @param panleStatus PANLE_ENABLE_OPEN or PANLE_ENABLE_CLOSE
	 */
	public void setPanleStatus(int panleStatus){
		// Any value other than PANLE_ENABLE_OPEN is treated as closed.
		this.panleStatus = panleStatus;
		dictSuggestButton.setEnabled(true);	
		if(panleStatus == PANLE_ENABLE_OPEN){
			dictSuggestButton.setImageResource(R.drawable.list_bt);
			suggestArea.setVisibility(View.VISIBLE);
			suggestHideArea.setVisibility(View.GONE);
		}else {
			dictSuggestButton.setImageResource(R.drawable.list_bt_show);
			suggestArea.setVisibility(View.GONE);
			suggestHideArea.setVisibility(View.VISIBLE);
		}
	}
	
	public void changeSuggestList(String query){
		dictSuggestAdapter.changeSuggest(query);
		// Empty results force the panel closed. Otherwise the current state is re-applied, so a
		// panel closed here stays closed until the user opens it.
		if (dictSuggestAdapter.isEmpty()) {
			setPanleStatus(PANLE_ENABLE_CLOSE);
		} else {
			if (this.panleStatus == PANLE_ENABLE_CLOSE) {
				setPanleStatus(PANLE_ENABLE_CLOSE);
			} else {
				setPanleStatus(PANLE_ENABLE_OPEN);
			}
		}
	}
}
