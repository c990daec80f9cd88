/*
 * Exercises the translation and wiki tabs of the main activity under Robolectric by typing queries
 * and checking what the tabs show. Each query goes through enter(), and each result is read only
 * after Device.waitFor sees the expected text, because the answers arrive asynchronously. The
 * expected strings follow from the word list and articles of RemoteServices.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.youdao.dictpad.Activity.DictBaseActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.Activity.TransActivity;
import com.youdao.dictpad.Activity.WikiActivity;
import com.youdao.dictpad.history.QueryWikiHistory;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The translation tab and the wiki tab. */
@RunWith(RobolectricTestRunner.class)
public class TransWikiTest {
    private MainTabActivity main;
    private ListView tabs;

    /**
     * Runs before every test, so each test starts from a freshly launched main activity with its
     * own tab list.
     */
    @Before
    public void setUp() throws Exception {
        Device.setUp();
        main = Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        tabs = main.findViewById(R.id.tabList);
    }

    /**
     * Sets the text, then sends a single Enter key-down with no key-up; the tests rely on that
     * key-down alone to submit the query.
     */
    private static void enter(DictQueryInputView input, String text) {
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void translationTabTranslatesAndClears() throws Exception {
        // Position 1 of the tab list opens the tab found as "tran"; the wiki test uses position 2
        // for "wiki".
        shadowOf(tabs).performItemClick(1);
        TransActivity trans = Device.tab(main, "tran");
        ((Spinner) trans.findViewById(R.id.TranQuerySelector)).setSelection(1);
        DictQueryInputView input = trans.findViewById(R.id.TranInputBox);
        EditText output = trans.findViewById(R.id.TranOutputBox);
        enter(input, "good morning");
        // Translated word by word: "good" has "adj. 好的" and "morning" has "n. 早上", and the parts
        // of speech are dropped, giving "好的早上" with no space.
        Device.waitFor(() -> output.getText().toString().equals("好的早上"));
        assertTrue(output.isEnabled());

        // the end of the dictionary's word is translated too
        DictBaseActivity.setQueryStr("good morning");
        enter(input, "morning");
        Device.waitFor(() -> output.getText().toString().equals("早上"));

        trans.findViewById(R.id.TranIconClearText).performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void wikiTabShowsArticlesListsAndHistory() throws Exception {
        shadowOf(tabs).performItemClick(2);
        WikiActivity wiki = Device.tab(main, "wiki");
        DictQueryInputView input = wiki.findViewById(R.id.WikiQueryBox);
        DictWebView page = wiki.findViewById(R.id.WikiQueryResult);
        enter(input, "apple");
        Device.waitFor(() -> Device.page(page).contains("The apple is the fruit of the apple tree."));
        assertTrue(Device.page(page).contains("<span>Fruit</span>"));
        // the service's last section is not rendered
        assertFalse(Device.page(page).contains("Old English"));

        enter(input, "fruit");
        // "fruit" matches no article title, so a list comes back of the articles whose title or
        // summary holds it: Apple, Orange and Pear, but not Dictionary.
        Device.waitFor(() -> Device.page(page).contains("<span>Orange</span>"));
        assertTrue(Device.page(page).contains("href=\"app:bk:Pear\""));
        page.getWebViewClient().shouldOverrideUrlLoading(page, "app:bk:Orange");
        Device.waitFor(() -> Device.page(page).contains("The orange is a citrus fruit."));

        wiki.findViewById(R.id.WikiIconClearText).performClick();
        ListView history = wiki.findViewById(R.id.historyListView);
        // Position 0 holds "fruit", the last typed query, and position 1 holds "apple"; the Orange
        // page opened through the link is not at the top.
        assertEquals("fruit", history.getItemAtPosition(0));
        shadowOf(history).performItemClick(1);
        Device.waitFor(() -> Device.page(page).contains("The apple is the fruit of the apple tree."));

        // The neutral button of this dialog empties the history, so the list count is read only
        // after Device.idle().
        QueryWikiHistory.getInstance().showHistoryDialog(wiki, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.idle();
        assertEquals(0, history.getCount());

        enter(input, "zzz");
        // No article title or summary contains "zzz", so the details come back without a title,
        // and the tab shows its no-entry message.
        Device.waitFor(() -> Device.page(page).contains("Sorry, the encyclopedia has no entry for zzz."));
    }
}
