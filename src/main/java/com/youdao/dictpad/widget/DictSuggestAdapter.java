/*
 * Backs a suggestion list with cursors built from the query server's suggestions. changeSuggest
 * swaps in a fresh cursor for each text. bindView fills each row and paints it pressed when it is
 * the selected row. Each new row view marks itself pressed on touch down and is remembered, so
 * releaseTouchedItem can restore it later.
 */
package com.youdao.dictpad.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.youdao.dictpad.R;
import com.youdao.dictpad.webengine.WebDictQueryServer;

/**
 * Suggestion rows from the local dictionary's index. Each row of the cursor holds one word, and
 * the row layout is a TextView that shows it.
 */
public class DictSuggestAdapter extends ResourceCursorAdapter {
	/**
	 * ResourceCursorAdapter needs an _id column, and bindView reads word by name.
	 */
	private static final String[] COLUMNS = { "_id", "word" };

	private WebDictQueryServer queryServer;
	/**
	 * The highlighted row, -1 for none.
	 */
	private int selectedItem = -1;
	private View touchedItem = null;

	public DictSuggestAdapter(Context context, Cursor cursor, WebDictQueryServer queryServer, int layout) {
		super(context, layout, cursor, 0);
		this.queryServer = queryServer;
	}

	public void changeSuggest(String text) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// With no query server the list becomes empty rather than failing.
		String[] words = queryServer == null ? null : queryServer.querySuggest(text);
		if (words != null) {
			// The reader leaves the slots past its last match null.
			for (int i = 0; i < words.length && words[i] != null; i++) {
				// The row index doubles as _id, so the ids are 0, 1, 2 in suggestion order.
				cursor.addRow(new Object[] { i, words[i] });
			}
		}
		// changeCursor closes the cursor it replaces.
		changeCursor(cursor);
	}

	public void SelectItem(int position) {
		selectedItem = position;
	}

	public void releaseTouchedItem() {
		if (touchedItem != null) {
			touchedItem.setBackgroundResource(R.color.item_normal);
			touchedItem = null;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View row, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchedItem = row;
					row.setBackgroundResource(R.color.item_pressed);
				}
				// Returning false lets the list still receive the touch and handle the click.
				return false;
			}
		});
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("word")));
		view.setBackgroundResource(cursor.getPosition() == selectedItem ? R.color.item_pressed : R.color.item_normal);
	}
}
