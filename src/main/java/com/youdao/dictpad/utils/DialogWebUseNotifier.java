/*
 * Decides at construction whether to warn the user before network use, and reports the outcome
 * through a WebUseNotifierEventHandler. createDialog calls onOK at once when the user opted out
 * earlier, when Conf.isNeedShowWebUseNotify is off, or when the connection is Wi-Fi. Otherwise it
 * shows a dialog in which OK, Cancel and a dialog cancel each end in exactly one handler call. The
 * opt-out is kept in default shared preferences under ask_no_more, so it holds across instances
 * and app restarts.
 */
package com.youdao.dictpad.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Conf;

public class DialogWebUseNotifier {
	private Dialog dlg;
	private Context context;
	private WebUseNotifierEventHandler handler = null;
	private static final String isAskNoMore = "ask_no_more";
	public static DialogWebUseNotifier getNotifyDlg(Context ct, WebUseNotifierEventHandler handler) {
		return new DialogWebUseNotifier(ct, handler);
	}
	public DialogWebUseNotifier(Context ct, WebUseNotifierEventHandler handler) {
		context = ct;
		this.handler = handler;
		createDialog();
	}
	private void createDialog() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPref.edit();
		boolean bAskNoMore = sharedPref.getBoolean(isAskNoMore, false);
		// On this path onOK runs inside the constructor, before the caller even holds the object,
		// and dlg stays null.
		if (bAskNoMore || !Conf.isNeedShowWebUseNotify || DictApplication.getInstance().connectedAsWifi()) {
			handler.onOK();
			return;
		} else {
			LayoutInflater factory = LayoutInflater.from(context);
			View textEntryView = factory.inflate(R.layout.dialog_notify_web_use, null);
			dlg = new AlertDialog.Builder(context).setIcon(null).setTitle(R.string.web_use_notify_title).setView(textEntryView).create();
			// back or a touch outside cancels as the cancel button does
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.onCancel();
				}
			});
			dlg.show();
			// These lookups follow show() because an AlertDialog installs its custom view only
			// when it is first shown; before that they would return null.
			final CheckBox cbBox = (CheckBox)dlg.findViewById(R.id.notify_web_use_ask_more);
			dlg.findViewById(R.id.notity_web_use_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (cbBox.isChecked()) {
						// The opt-out is stored only on OK, so a checked box followed by Cancel is
						// not remembered; once stored, later instances go straight to onOK.
						editor.putBoolean(isAskNoMore, true);
						editor.commit();
					}
					// dismiss() does not fire the cancel listener, so onOK is never followed by an
					// extra onCancel.
					dlg.dismiss();
					handler.onOK();
				}
			});
			dlg.findViewById(R.id.notity_web_use_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					handler.onCancel();
				}
			});
		}
	}
	
	public interface WebUseNotifierEventHandler {
		void onOK();
		void onCancel();
	}
}
