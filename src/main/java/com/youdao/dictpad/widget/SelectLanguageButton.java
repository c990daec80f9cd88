/*
 * A spinner offers four language choices, and the chosen row position itself serves as the
 * language code. Each constructor runs init, which attaches the adapter and stores the context its
 * rows are inflated with, and then initListener. When the user picks a row, the selection listener
 * counts the change in statistics, passes the new index to the application and finally notifies
 * the optional listener.
 */
package com.youdao.dictpad.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.statistics.DictStatistics;

/**
 * 搜索框语言切换按钮
 */
@SuppressWarnings("rawtypes")
public class SelectLanguageButton extends Spinner implements View.OnTouchListener {
	private DictStatistics statistics = null;

	private LanguageChangedListener languageListener;

	public interface LanguageChangedListener {
		void languageChanged(int lang);
	}

	public SelectLanguageButton(Context context) {
		super(context);
		init(context);
		initListener();
	}

	public SelectLanguageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		initListener();
	}

	public SelectLanguageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		initListener();
	}

	public void setLanguageChangedListener(LanguageChangedListener listener) {
		this.languageListener = listener;
	}

	/**
	 * The code is the spinner position, so 0 to 3 correspond to the four adapter rows.
	 */
	public void setLanguage(int lang) {
		setSelection(lang);
	}

	private Context mContext = null;

	@SuppressWarnings("unchecked")
	private void init(Context context) {
		mContext = context;
		LangAdapter adapter = new LangAdapter();
		this.setAdapter(adapter);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	private void initListener() {
		statistics = DictStatistics.getInstance();
		this.setOnItemSelectedListener(new OnItemSelectedListener() {
			// lang is the selected row position, in adapter order. Spinner also reports selections
			// made through setLanguage, so a programmatic change is counted and sent to the
			// application too.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int lang, long id) {
				statistics.increase(DictStatistics.CHANGE_LANGUAGE_TIMES);
				setLanguage(lang);
				DictApplication.getInstance().updateLanguage(lang);
				if (languageListener != null) {
					languageListener.languageChanged(lang);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		setOnTouchListener(this);

	}

	
	
	/**
	 * <p>
	 * 实现Spinner的内容
	 */
	
	@SuppressWarnings("unused")
	private class LangAdapter extends BaseAdapter {
		/**
		 * Must equal the length of LANG_STRING, since getView indexes that array by position.
		 */
		private final int LANG_NUM = 4;
		/**
		 * Array order fixes the language codes: position 0 shows dict_trans_ce, 1 dict_trans_cj, 2
		 * dict_trans_ck and 3 dict_trans_cf.
		 */
		private final int LANG_STRING[] = { R.string.dict_trans_ce, R.string.dict_trans_cj, R.string.dict_trans_ck, R.string.dict_trans_cf };

		@Override
		public int getCount() {
			return LANG_NUM;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Reuses a recycled row when the spinner offers one and inflates a new row only
			// otherwise.
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.lang_item, parent, false);
			} else {
				v = convertView;
			}
			TextView t = (TextView) v.findViewById(R.id.lang_text);
			t.setText(LANG_STRING[position]);
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			View layout = getView(position, convertView, parent);
			layout.setBackgroundColor(Color.LTGRAY);		
			return layout;
		}
	}



	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
