/*
 * Settings screen whose headers come from an XML resource, plus four static preference fragments.
 * The update fragment starts an immediate update check when its one preference is clicked. The
 * general fragment keeps the query-type summary in step with shared preferences while it is
 * resumed. The invite fragment adds one row per share target and sends the invite text to the
 * chosen app. The about fragment shows one custom row that fills the version name into a format
 * string.
 */
package com.youdao.dictpad.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.utils.Util;

import java.util.List;

public class DictPreferenceActivity extends PreferenceActivity {
	public DictPreferenceActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// PreferenceActivity creates header fragments by class name, so each fragment below is
		// public static with a default constructor.
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	public static class CheckUpdateFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		private static String CHECK_AT_ONCE_KEY = "check_at_once";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_check_update);
			// The XML must hold a preference keyed check_at_once, or findPreference returns null
			// and this call throws.
			getPreferenceScreen().findPreference(CHECK_AT_ONCE_KEY).setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			DictApplication.getInstance().checkUpdates(getActivity(), true);
			// Returning false leaves the click unconsumed, so the default preference click
			// handling still runs.
			return false;
		}
	}

	public static class GeneralSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_general_setting);
		}

		@SuppressWarnings("deprecation")
		protected void setQueryType(SharedPreferences sharedPreferences) {
			// The summary is set only once the key has been stored, and the value is then read
			// through DictPreferences rather than from the passed preferences.
			if (sharedPreferences.contains("choose_query_type")) {
				int type = DictPreferences.getInstance().getQueryWebSetting();
				String[] text = getResources().getStringArray(R.array.query_type_list);
				// The stored type is 1-based: type 1 shows text[0], type 2 shows text[1]. A stored
				// 0 or a value past the array length throws here.
				getPreferenceScreen().findPreference("choose_query_type").setSummary(text[type - 1]);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
			// The listener lives only between onResume and onPause, and the direct call below
			// refreshes the summary for changes made while paused.
			preferences.registerOnSharedPreferenceChangeListener(this);
			setQueryType(preferences);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("choose_query_type")) {
				setQueryType(sharedPreferences);
			}
		}
	}

	public static class InviteFriendFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		/**
		 * Filled when the fragment object is built, before onCreate. Row i gets key
		 * String.valueOf(i), which onPreferenceClick parses back into this list.
		 */
		private final List<ResolveInfo> shareApps = DictApplication.getInstance().getShareTargets();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_root);
			PreferenceScreen root = getPreferenceScreen();
			for (int i = 0; i < shareApps.size(); i++) {
				Preference item = new Preference(getActivity());
				item.setTitle(shareApps.get(i).loadLabel(getActivity().getPackageManager()).toString());
				item.setIcon(shareApps.get(i).loadIcon(getActivity().getPackageManager()));
				item.setKey(String.valueOf(i));
				item.setOnPreferenceClickListener(this);
				root.addPreference(item);
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Worked case: the third share app's row has key "2", so shareApps.get(2) supplies the
			// target package.
			int key = Integer.valueOf(preference.getKey());
			Intent inviteIntent = new Intent(Intent.ACTION_SEND);
			// setPackage limits the ACTION_SEND intent to that one app instead of showing a
			// chooser.
			inviteIntent.setPackage(shareApps.get(key).activityInfo.packageName);
			inviteIntent.setType("text/plain");
			inviteIntent.putExtra(Intent.EXTRA_TEXT, Util.getString(R.string.dict_invite_friend_text));
			startActivity(inviteIntent);
			return false;
		}
	}

	public static class AboutFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_root);
			PreferenceScreen root = getPreferenceScreen();
			// attrs is null because the preference is built in code rather than inflated from XML.
			AboutPreference item = new AboutPreference(getActivity(), null);
			root.addPreference(item);
		}

		public class AboutPreference extends Preference {
			public AboutPreference(Context context, AttributeSet attrs) {
				super(context, attrs);
				// Replaces the standard preference row with the about layout, which onBindView
				// fills in.
				setLayoutResource(R.layout.dialog_about);
			}

			@Override
			protected void onBindView(View view) {
				super.onBindView(view);
				TextView aboutTextView = (TextView)view.findViewById(R.id.about_content);
				// If the layout lacks the about_content view, binding still succeeds and no text
				// is set.
				if (aboutTextView != null) {
					String content = String.format(Util.getString(R.string.about_content), DictApplication.getInstance().getVersionName());
					aboutTextView.setText(content);
				}
			}
		}
	}
}
