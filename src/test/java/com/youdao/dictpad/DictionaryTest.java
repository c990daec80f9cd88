/*
 * Each test starts a fresh app with the licence accepted and works the dictionary tab through its
 * views. Results are awaited by polling the web view's last loaded page. The query type preference
 * switches searches to the web. Some tests point the proxy at a closed port so network calls fail.
 * The pronunciation test reads the pronouncer's player by reflection to see which one is playing.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.youdao.dictpad.Activity.MainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.pronoucer.WebWordPronouncer;
import com.youdao.dictpad.widget.DictPronounceControlButton;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;
import com.youdao.dictpad.widget.SelectLanguageButton;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The dictionary tab: local lookup, search, history, pronunciation and languages. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private MainTabActivity main;
    private MainDictActivity dict;
    private DictQueryInputView input;
    private DictWebView result;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        main = Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        dict = Device.tab(main, "dict");
        input = dict.findViewById(R.id.DictQueryBox);
        result = dict.findViewById(R.id.DictQueryResult);
        input.requestFocus();
    }

    private void type(String text) throws InterruptedException {
        input.setText(text);
        // The page bolding the typed word shows that the lookup for this exact text has rendered.
        Device.waitFor(() -> Device.page(result).contains("<strong>" + text + "</strong>"));
    }

    /** Types the word, as a user does before the search key, then searches. */
    private void search(String word) throws InterruptedException {
        // The search waits for the typed page only when the language id is 0; for other languages
        // it just sets the text.
        if (DictApplication.getInstance().getLanguageId() == 0) {
            type(word);
        } else {
            input.setText(word);
        }
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typingShowsTheLocalPage() throws Exception {
        type("apple");
        String page = Device.page(result);
        // The local entry gives a definition, an image under fonts/ and a link: href to a related
        // word.
        assertTrue(page.contains("n. 苹果"));
        assertTrue(page.contains("fonts/230.png"));
        assertTrue(page.contains("href=\"link:fruit\""));

        // A word absent from the local dictionary shows the no-local-translation tip.
        type("zzzq");
        assertTrue(Device.page(result).contains(dict.getString(R.string.dict_no_local_trans_tip)));
    }

    @Test
    public void suggestionsComeFromTheIndexAndATapLooksUp() throws Exception {
        ListView suggestions = dict.findViewById(R.id.suggestListView);
        input.setText("ap");
        // Suggestions need no network, so one idle of the main looper is enough.
        Device.idle();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
            // Column 1 is the word column of the adapter's cursor; the typed prefix itself comes
            // first in the expected list.
            words.append(((Cursor) suggestions.getItemAtPosition(i)).getString(1)).append(' ');
        }
        assertEquals("ap apple apply apt ", words.toString());

        // Position 2 is apply in the list checked above; the tap fills the box, shows the page and
        // puts apply first in history.
        shadowOf(suggestions).performItemClick(2);
        Device.waitFor(() -> Device.page(result).contains("v. 申请"));
        assertEquals("apply", input.getText().toString());
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("apply", QueryWordsHistory.getInstance().getHistoryItem(0));
    }

    @Test
    public void webFirstSearchKeepsThePageAsBuffer() throws Exception {
        // Query type "2" in the preferences sends searches to the web first.
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        int before = Device.statistic("QueryWebDictUse");
        search("apple");
        Device.waitFor(() -> Device.page(result).contains("the round"));
        // The web page is also kept in the history buffer under the word.
        assertTrue(dict.QueryServer().queryWordInBuffer("apple").contains("the round"));
        assertEquals(before + 1, Device.statistic("QueryWebDictUse"));

        search("book");
        Device.waitFor(() -> Device.page(result).contains("v. 预订"));
        // Three web-first searches end at before + 2, so one of book and the repeated apple does
        // not count as a web query.
        search("apple");
        Device.waitFor(() -> Device.page(result).contains("the round"));
        assertEquals(before + 2, Device.statistic("QueryWebDictUse"));
    }

    @Test
    public void failedWebSearchFallsBackToLocal() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        // Binding port 0 and then closing the socket leaves a port with no listener, so the proxy
        // refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            Device.proxyPort = closed.getLocalPort();
        }
        search("apple");
        // The page then comes from the local dictionary, and a toast reports the network failure.
        Device.waitFor(() -> Device.page(result).contains("n. 苹果树"));
        assertEquals(dict.getString(R.string.dict_network_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownWordOnTheWebHidesTheWordButtons() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        search("zzzq");
        Device.waitFor(() -> Device.page(result).contains(dict.getString(R.string.dict_sorry_msg)));
        // The check runs only after the sorry page has appeared, so the visibility reflects the
        // finished query.
        assertEquals(View.GONE, dict.findViewById(R.id.mainDictBtns).getVisibility());
    }

    @Test
    public void historyListArrowsAndReload() throws Exception {
        search("apple");
        search("book");
        search("cat");
        View prev = dict.findViewById(R.id.DictPreButton);
        View next = dict.findViewById(R.id.DictNextButton);
        // After three searches the history position is at the newest entry: back is enabled and
        // forward is not.
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        prev.performClick();
        Device.waitFor(() -> "book".equals(input.getText().toString()));
        assertTrue(next.isEnabled());
        prev.performClick();
        Device.waitFor(() -> "apple".equals(input.getText().toString()));
        // At apple, the oldest entry, back is disabled.
        assertFalse(prev.isEnabled());

        // Clearing the text shows the history list with the newest word, cat, on top.
        dict.findViewById(R.id.DictIconClearText).performClick();
        ListView history = dict.findViewById(R.id.historyListView);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("cat", history.getItemAtPosition(0));
        // Position 1 is book, whose page is awaited.
        shadowOf(history).performItemClick(1);
        Device.waitFor(() -> Device.page(result).contains("v. 预订"));

        // Pausing lets the app store its history. The in-memory copy is then emptied, so the new
        // launch must load it back, with book moved to the front by the tap above.
        Device.controller.pause();
        QueryWordsHistory.getInstance().getHistory().clear();
        Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        assertEquals("[book, cat, apple]", QueryWordsHistory.getInstance().getHistory().toString());
    }

    /** The pronouncer's player once it plays, if it is not the given one. */
    private static MediaPlayer playingOtherThan(MediaPlayer previous) throws Exception {
        // Private fields are read by name, so renaming speecher or player breaks this helper.
        Object pronouncer = field(DictApplication.getInstance(), DictApplication.class, "speecher");
        MediaPlayer playing = (MediaPlayer) field(pronouncer, pronouncer.getClass(), "player");
        // A player counts only once its shadow is STARTED, so a player that is prepared but not
        // started keeps the wait going.
        return playing != previous && playing != null && shadowOf(playing).getState() == ShadowMediaPlayer.State.STARTED
                ? playing : null;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static MediaPlayer waitForPlayer(MediaPlayer previous) throws Exception {
        Device.waitFor(() -> {
            try {
                return playingOtherThan(previous) != null;
            } catch (Exception e) {
                // Reflection failures become assertion errors because the supplier cannot throw
                // checked exceptions.
                throw new AssertionError(e);
            }
        });
        return playingOtherThan(previous);
    }

    @Test
    public void speakerDownloadsAndPlaysEnglishWordsOnly() throws Exception {
        File speech = new File(Device.SPEECH_FILE);
        // Any speech file left by an earlier run is deleted so the download is observed anew.
        speech.delete();
        DictPronounceControlButton speaker = dict.findViewById(R.id.DictDoPronounce);
        // pressed before any word is typed
        speaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The press completes with no word entered and must not throw before apple is typed.
        speaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        type("apple");
        // For an English word the speaker shows the enabled audio icon.
        assertEquals(R.drawable.audio, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        MediaPlayer apple = waitForPlayer(null);
        // The downloaded file's first four bytes, read as ASCII, must be RIFF.
        assertEquals("RIFF", new String(Files.readAllBytes(speech.toPath()), 0, 4, "US-ASCII"));

        // without the download the word streams from the service; a later word plays and repeats
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://speech-service.example/speech?audio=cat"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only cat meets the closed port; its player must use the source registered just above,
        // whose length is 60000 ms.
        try (ServerSocket closed = new ServerSocket(0)) {
            Device.proxyPort = closed.getLocalPort();
        }
        type("cat");
        speaker.performClick();
        MediaPlayer cat = waitForPlayer(apple);
        // This restores the working proxy for the words that follow.
        Device.proxyPort = Device.SERVICES.port();
        type("book");
        speaker.performClick();
        MediaPlayer book = waitForPlayer(cat);
        // A second click on book must start another player rather than leave the running one.
        speaker.performClick();
        waitForPlayer(book);

        type("苹果");
        // A non-English word disables the speaker icon.
        assertEquals(R.drawable.audio_disable, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // a new pronouncer takes a word at once
        new WebWordPronouncer(false, 0, Conf.PRONOUNCE_DEFAULT_DIR, dict).pronounceWord("apple");
    }

    @Test
    public void otherLanguagesQueryTheWeb() throws Exception {
        SelectLanguageButton language = dict.findViewById(R.id.DictTypeSelector);
        language.setSelection(1);
        Device.idle();
        assertEquals(1, DictApplication.getInstance().getLanguageId());
        search("ねこ");
        Device.waitFor(() -> Device.page(result).contains("n. 猫"));
        // A web result for a non-default language is also buffered by word.
        assertNotNull(dict.QueryServer().queryWordInBuffer("ねこ"));
    }
}
