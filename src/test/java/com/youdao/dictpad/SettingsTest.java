/*
 * Exercises the preference screens and the update check. open builds DictPreferenceActivity with
 * the fragment named in EXTRA_SHOW_FRAGMENT and returns the first fragment, so each test reaches
 * one settings page directly. The update tests set Device.SERVICES.latestVersion before a check,
 * read its uploads list, and point Device.proxyPort at a closed port to make a check fail. offer
 * picks out a live dialog by the version in its message, so tests can wait for an offer to appear
 * or to go away.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.dictpad.Activity.DictPreferenceActivity;
import com.youdao.dictpad.Activity.MainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static PreferenceFragment open(Class<? extends Fragment> fragment) {
        Intent intent = new Intent(DictApplication.getInstance(), DictPreferenceActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        // setup drives the activity through create, start and resume; idle then lets the fragment
        // be added before getFragments is read.
        PreferenceActivity settings = Robolectric.buildActivity(DictPreferenceActivity.class, intent).setup().get();
        Device.idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** The showing dialog that offers the version, once the update check has answered. */
    private static AlertDialog offer(String version) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were shown earlier, so only one still
            // showing and attached counts; without this, waiting for an offer to close could never
            // succeed.
            if (dialog.isShowing() && dialog.getWindow().getDecorView().isAttachedToWindow() && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(version)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void settingsButtonOpensTheHeadersAndQueryTypeSendsSearchesToTheWeb() throws Exception {
        MainTabActivity main = Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        // The settings button starts an intent, which is then built into the settings activity;
        // its header list has four entries.
        main.findViewById(R.id.DictSettingButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(DictPreferenceActivity.class, started).setup().get();
        assertEquals(4, settings.getListAdapter().getCount());

        ListPreference type = (ListPreference) open(DictPreferenceActivity.GeneralSettingFragment.class)
                .findPreference("choose_query_type");
        // Value 2 is the web-first type, as its summary shows; with it set, a keyboard search on
        // the dict tab must give the web result, checked by its page text.
        type.setValue("2");
        assertEquals("Web first", type.getSummary());

        MainDictActivity dict = Device.tab(main, "dict");
        DictQueryInputView input = dict.findViewById(R.id.DictQueryBox);
        input.setText("apple");
        // IME_ACTION_SEARCH is sent to the query box as if the keyboard's search key were pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.waitFor(() -> Device.page((DictWebView) dict.findViewById(R.id.DictQueryResult)).contains("the round"));
    }

    @Test
    public void inviteFriendSharesThroughTheChosenApp() throws Exception {
        ComponentName share = new ComponentName("org.example.share", "org.example.share.Share");
        // A share activity accepting plain-text ACTION_SEND is registered, so the invite has
        // exactly one target.
        shadowOf(DictApplication.getInstance().getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(DictApplication.getInstance().getPackageManager()).addIntentFilterForActivity(share, filter);

        PreferenceFragment invite = open(DictPreferenceActivity.InviteFriendFragment.class);
        assertEquals(1, invite.getPreferenceScreen().getPreferenceCount());
        Preference item = invite.getPreferenceScreen().getPreference(0);
        // Clicking the single invite preference must send ACTION_SEND aimed at that package and
        // carrying the invite text resource.
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        Intent sent = shadowOf(invite.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.share", sent.getPackage());
        assertEquals(invite.getString(R.string.dict_invite_friend_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheVersion() {
        PreferenceFragment about = open(DictPreferenceActivity.AboutFragment.class);
        Preference item = about.getPreferenceScreen().getPreference(0);
        // The preference's view is built inside a throwaway list so that the about text, with the
        // version, can be read from it.
        View view = item.getView(null, new ListView(about.getActivity()));
        assertEquals("Dictionary Pad, version 1.0.0", ((TextView) view.findViewById(R.id.about_content)).getText().toString());
    }

    @Test
    public void checkNowOffersANewerVersionOrSaysUpToDateOrFailed() throws Exception {
        PreferenceFragment check = open(DictPreferenceActivity.CheckUpdateFragment.class);
        Preference now = check.findPreference("check_at_once");
        // Each check reads latestVersion when clicked: a newer version opens an offer dialog, and
        // an equal one shows the up-to-date toast.
        Device.SERVICES.latestVersion = "1.2.0";
        now.getOnPreferenceClickListener().onPreferenceClick(now);
        Device.waitFor(() -> offer("1.2.0") != null);

        Device.SERVICES.latestVersion = "1.0.0";
        now.getOnPreferenceClickListener().onPreferenceClick(now);
        Device.waitFor(() -> check.getString(R.string.dict_update_sucess_tip).equals(ShadowToast.getTextOfLatestToast()));

        // Binding port 0 takes a free port, and closing it at once leaves a port with no listener,
        // so the next check cannot connect and shows the fail toast.
        try (ServerSocket closed = new ServerSocket(0)) {
            Device.proxyPort = closed.getLocalPort();
        }
        now.getOnPreferenceClickListener().onPreferenceClick(now);
        Device.waitFor(() -> check.getString(R.string.dict_update_fail_tip).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void automaticCheckUploadsStatisticsAndIgnoredVersionStaysSilent() throws Exception {
        Device.SERVICES.latestVersion = "1.9.0";
        // The upload count is taken before launch, so the first new upload can be picked out by
        // that index.
        int uploads = Device.SERVICES.uploads.size();
        MainTabActivity main = Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        Device.waitFor(() -> offer("1.9.0") != null);
        // The upload made at this launch reports a run count of one.
        assertTrue(Device.SERVICES.uploads.get(uploads).contains("RunTimes=1"));
        AlertDialog offer = offer("1.9.0");
        assertEquals(main.getString(R.string.dict_update_ok), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(main.getString(R.string.dict_update_delay), offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The neutral button ignores this version, and the offer must then close.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.waitFor(() -> offer("1.9.0") == null);

        // Zeroing index_update makes the daily check due again at the next launch, which shows up
        // as one more upload.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("index_update", 0).commit();
        Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.waitFor(() -> Device.SERVICES.uploads.size() > uploads + 1);
        // The pause and idle give a late offer time to appear before asserting that none does.
        Thread.sleep(500);
        Device.idle();
        assertNull(offer("1.9.0"));

        // a version newer than the ignored one is offered again
        Device.SERVICES.latestVersion = "1.10.0";
        // 1.10.0 must compare as newer than the ignored 1.9.0, part by part and not as text, so it
        // is offered again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("index_update", 0).commit();
        Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.waitFor(() -> offer("1.10.0") != null);
    }
}
