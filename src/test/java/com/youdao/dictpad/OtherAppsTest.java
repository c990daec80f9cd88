/*
 * Covers the ways other code reaches the dictionary: the words content provider, launch intents
 * carrying a word under key_word, and the older CopyOfMainDictActivity screen. The provider test
 * needs only the application's resolver. Each intent case relaunches the app through
 * assertTabLooksUp, which resets Device first, so earlier launches leave nothing behind. The
 * older-screen test reads a lookup counter to show that pausing and resuming do not repeat a
 * query.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.youdao.dictpad.Activity.CopyOfMainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The content provider, query intents from other apps and the older dictionary screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void providerAnswersOneWordPerQuery() {
        ContentResolver resolver = DictApplication.getInstance().getContentResolver();
        Uri words = Uri.parse("content://com.youdao.provider.dict/words");
        // The word is passed as the selection argument; exactly one row comes back, with word and
        // definition columns.
        try (Cursor apple = resolver.query(words, null, "apple", null, null)) {
            assertEquals(1, apple.getCount());
            apple.moveToFirst();
            assertEquals("apple", apple.getString(apple.getColumnIndex("word")));
            assertTrue(apple.getString(apple.getColumnIndex("definition")).contains("n. 苹果"));
        }
        // An unknown word gives an empty cursor rather than null, since getCount is called on it
        // directly.
        try (Cursor unknown = resolver.query(words, null, "zzzq", null, null)) {
            assertEquals(0, unknown.getCount());
        }
        try {
            // Any path other than words must throw IllegalArgumentException; reaching the next
            // line means the provider accepted it, and the test fails.
            resolver.query(Uri.parse("content://com.youdao.provider.dict/other"), null, "apple", null, null);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Launches afresh with the action and word; the opened tab must show and look the word up. */
    private static void assertTabLooksUp(String action, String word, String tab, int pageId, String shown) throws Exception {
        // Resetting here lets one test method launch the app several times, each time as a fresh
        // start.
        Device.setUp();
        Intent intent = new Intent(action);
        intent.putExtra("key_word", word);
        MainTabActivity main = Device.launchAccepted(intent);
        // The tab is fetched by its LocalActivityManager id and must be the one whose decor view
        // fills tabContent.
        Activity opened = main.getLocalActivityManager().getActivity(tab);
        assertEquals(opened.getWindow().getDecorView(), ((FrameLayout) main.findViewById(R.id.tabContent)).getChildAt(0));
        DictWebView page = opened.findViewById(pageId);
        // An empty shown text matches any page, so such a call checks only which tab opened.
        Device.waitFor(() -> Device.page(page).contains(shown));
    }

    @Test
    public void queryIntentsOpenTheirTabAndLookTheWordUp() throws Exception {
        assertTabLooksUp("com.youdao.intent.action.QUERY_WEB", "water", "dict", R.id.DictQueryResult, "n. 水");
        assertTabLooksUp("com.youdao.intent.action.QUERY_ENTITY_WIKI", "Orange", "wiki", R.id.WikiQueryResult,
                "The orange is a citrus fruit.");
        // A list result is recognised by an app:bk: link, the form pages use to open a wiki entry.
        assertTabLooksUp("com.youdao.intent.action.QUERY_LIST_WIKI", "tree", "wiki", R.id.WikiQueryResult,
                "href=\"app:bk:Pear\"");
        // another action with a word opens the first tab
        assertTabLooksUp(Intent.ACTION_VIEW, "water", "dict", R.id.DictQueryResult, "");
    }

    @Test
    public void olderScreenOpensWithItsSuggestionPanel() throws Exception {
        // The main activity is launched and its licence accepted first; the older screen is then
        // built and set up on its own.
        Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        ActivityController<CopyOfMainDictActivity> screen = Robolectric.buildActivity(CopyOfMainDictActivity.class).setup();
        CopyOfMainDictActivity old = screen.get();
        Device.idle();
        DictQueryInputView input = old.findViewById(R.id.DictQueryBox);
        DictWebView page = old.findViewById(R.id.DictQueryResult);
        input.setText("apple");
        Device.waitFor(() -> Device.page(page).contains("n. 苹果"));
        // After a lookup both the suggestion panel and its list must be visible, and column 1 of
        // the first suggestion row holds the word.
        assertEquals(View.VISIBLE, old.findViewById(R.id.dictsuggestpanle).getVisibility());
        assertEquals(View.VISIBLE, old.findViewById(R.id.panleList).getVisibility());
        assertEquals("apple", ((Cursor) ((ListView) old.findViewById(R.id.suggestListView)).getItemAtPosition(0)).getString(1));

        // Following link:fruit looks the word up and records it as the newest history entry, index
        // 0.
        page.getWebViewClient().shouldOverrideUrlLoading(page, "link:fruit");
        Device.waitFor(() -> Device.page(page).contains("n. 水果"));
        assertEquals("fruit", QueryWordsHistory.getInstance().getHistoryItem(0));

        // resumes look nothing up again, and then a typed word is looked up once
        Thread.sleep(300);
        // The pause and idle let any pending lookup finish and be counted before the baseline is
        // read, so the later comparison sees only what follows.
        Device.idle();
        int queries = Device.statistic("QueryLocalDictUse");
        // Two pause and resume cycles must add no lookup; only the typed book adds one, so the
        // counter ends at baseline plus one.
        screen.pause().resume().pause().resume();
        input.setText("book");
        Device.waitFor(() -> Device.page(page).contains("v. 预订"));
        Thread.sleep(300);
        Device.idle();
        assertEquals(queries + 1, Device.statistic("QueryLocalDictUse"));
    }
}
