/*
 * Checks how the word looked up in the dict tab, and the links inside result pages, move the app
 * between tabs, look words up and hand other URLs to the system. Every test starts from the same
 * state, built before it: the launched main activity with its licence accepted, the dict and wiki
 * tab activities with their result views, and "apple" typed into the dict query box with its entry
 * already shown. Links are followed by calling the page's WebViewClient directly, without
 * rendering or tapping anything. assertShowing then tells which tab is on screen.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.youdao.dictpad.Activity.MainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.Activity.WikiActivity;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The word travelling to the next tab, and links in pages. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * These fields are reassigned in setUp before every test, so no state passes from one test to
     * the next through them.
     */
    private MainTabActivity main;
    private MainDictActivity dict;
    private WikiActivity wiki;
    private DictWebView dictPage;
    private DictWebView wikiPage;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        main = Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        dict = Device.tab(main, "dict");
        wiki = Device.tab(main, "wiki");
        dictPage = dict.findViewById(R.id.DictQueryResult);
        wikiPage = wiki.findViewById(R.id.WikiQueryResult);
        DictQueryInputView input = dict.findViewById(R.id.DictQueryBox);
        input.requestFocus();
        input.setText("apple");
        // The text is only typed, with no search action, so typing alone must start the lookup;
        // each test then begins with apple's entry on the page.
        Device.waitFor(() -> Device.page(dictPage).contains("n. 苹果"));
    }

    private void click(DictWebView page, String url) {
        // The URL goes straight to shouldOverrideUrlLoading, so the app's link routing runs
        // without any page load; the returned flag is ignored, and the queued work is run by
        // Device.idle.
        page.getWebViewClient().shouldOverrideUrlLoading(page, url);
        Device.idle();
    }

    private void assertShowing(Activity activity) {
        // The tab host shows a tab by placing that activity's decor view as child 0 of tabContent,
        // so comparing against that child tells which tab is showing.
        assertEquals(activity.getWindow().getDecorView(), ((FrameLayout) main.findViewById(R.id.tabContent)).getChildAt(0));
    }

    @Test
    public void wordTravelsToTheWikiTab() throws Exception {
        // Position 2 of the tab list is the wiki tab, as the next assertion shows; the word
        // already looked up in the dict tab must be looked up there as well.
        shadowOf((ListView) main.findViewById(R.id.tabList)).performItemClick(2);
        assertShowing(wiki);
        Device.waitFor(() -> Device.page(wikiPage).contains("The apple is the fruit of the apple tree."));
    }

    @Test
    public void pageLinksSwitchTabs() throws Exception {
        // Each scheme picks a tab: app:bk: opens wiki with the word after it, link: returns to
        // dict and looks the word up, and trans: opens the tab registered as tran.
        click(dictPage, "app:bk:Pear");
        assertShowing(wiki);
        Device.waitFor(() -> Device.page(wikiPage).contains("The pear is the fruit of the pear tree."));

        click(wikiPage, "link:book");
        assertShowing(dict);
        Device.waitFor(() -> Device.page(dictPage).contains("v. 预订"));

        click(dictPage, "trans:apple");
        assertShowing(Device.tab(main, "tran"));
    }

    @Test
    public void backLinksLookUpTheStem() throws Exception {
        // back:apples is reduced to its stem apple, which is both looked up and written back into
        // the query box.
        click(dictPage, "back:apples");
        Device.waitFor(() -> Device.page(dictPage).contains("<strong>apple</strong>"));
        assertEquals("apple", ((DictQueryInputView) dict.findViewById(R.id.DictQueryBox)).getText().toString());

        click(dictPage, "back:played");
        // played has two possible stems, so a dialog lists both; item 1 is playe, and clicking
        // item 0 looks up the other stem.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        assertEquals("playe", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice.getListView()).performItemClick(0);
        Device.waitFor(() -> Device.page(dictPage).contains("n. 戏剧"));
    }

    @Test
    public void otherLinksGoToTheSystem() {
        // A URL with none of the app's schemes is not handled inside the page; it leaves as an
        // ACTION_VIEW intent carrying the same URL.
        click(dictPage, "http://www.example.org/");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/", view.getDataString());
    }
}
