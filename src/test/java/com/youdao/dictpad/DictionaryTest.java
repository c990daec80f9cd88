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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.youdao.dictpad.Activity.MainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.statistics.DictStatistics;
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

/** Jobs 3, 4, 5, 7 and 8: the dictionary tab. */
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
        Device.waitFor(() -> Device.page(result).contains("<strong>" + text + "</strong>"));
    }

    /** Types the word, as a user does before the search key, then searches. */
    private void search(String word) throws InterruptedException {
        if (DictApplication.getInstance().getLanguageId() == 0) {
            type(word);
        } else {
            input.setText(word);
        }
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static int webQueries() {
        String stats = DictStatistics.getInstance().toString();
        int at = stats.indexOf("&QueryWebDictUse=") + "&QueryWebDictUse=".length();
        return Integer.parseInt(stats.substring(at, stats.indexOf('&', at)));
    }

    @Test
    public void typingShowsTheLocalPage() throws Exception {
        type("apple");
        String page = Device.page(result);
        assertTrue(page.contains("n. 苹果"));
        assertTrue(page.contains("fonts/230.png"));
        assertTrue(page.contains("href=\"link:fruit\""));

        type("zzzq");
        assertTrue(Device.page(result).contains(dict.getString(R.string.dict_no_local_trans_tip)));
    }

    @Test
    public void suggestionsComeFromTheIndexAndATapLooksUp() throws Exception {
        ListView suggestions = dict.findViewById(R.id.suggestListView);
        input.setText("ap");
        Device.idle();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
            words.append(((Cursor) suggestions.getItemAtPosition(i)).getString(1)).append(' ');
        }
        assertEquals("ap apple apply apt ", words.toString());

        shadowOf(suggestions).performItemClick(2);
        Device.waitFor(() -> Device.page(result).contains("v. 申请"));
        assertEquals("apply", input.getText().toString());
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("apply", QueryWordsHistory.getInstance().getHistoryItem(0));
    }

    @Test
    public void webFirstSearchKeepsThePageAsBuffer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        int before = webQueries();
        search("apple");
        Device.waitFor(() -> Device.page(result).contains("the round"));
        assertTrue(dict.QueryServer().queryWordInBuffer("apple").contains("the round"));
        assertEquals(before + 1, webQueries());

        search("book");
        Device.waitFor(() -> Device.page(result).contains("v. 预订"));
        search("apple");
        Device.waitFor(() -> Device.page(result).contains("the round"));
        assertEquals(before + 2, webQueries());
    }

    @Test
    public void failedWebSearchFallsBackToLocal() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        try (ServerSocket closed = new ServerSocket(0)) {
            Device.proxyPort = closed.getLocalPort();
        }
        search("apple");
        Device.waitFor(() -> Device.page(result).contains("n. 苹果树"));
        assertEquals(dict.getString(R.string.dict_network_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownWordOnTheWebHidesTheWordButtons() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(dict).edit().putString("choose_query_type", "2").commit();
        search("zzzq");
        Device.waitFor(() -> Device.page(result).contains(dict.getString(R.string.dict_sorry_msg)));
        assertEquals(View.GONE, dict.findViewById(R.id.mainDictBtns).getVisibility());
    }

    @Test
    public void historyListArrowsAndReload() throws Exception {
        search("apple");
        search("book");
        search("cat");
        View prev = dict.findViewById(R.id.DictPreButton);
        View next = dict.findViewById(R.id.DictNextButton);
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        prev.performClick();
        Device.waitFor(() -> "book".equals(input.getText().toString()));
        assertTrue(next.isEnabled());
        prev.performClick();
        Device.waitFor(() -> "apple".equals(input.getText().toString()));
        assertFalse(prev.isEnabled());

        dict.findViewById(R.id.DictIconClearText).performClick();
        ListView history = dict.findViewById(R.id.historyListView);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("cat", history.getItemAtPosition(0));
        shadowOf(history).performItemClick(1);
        Device.waitFor(() -> Device.page(result).contains("v. 预订"));

        Device.controller.pause();
        QueryWordsHistory.getInstance().getHistory().clear();
        Device.launchAccepted(new Intent(Intent.ACTION_MAIN));
        assertEquals("[book, cat, apple]", QueryWordsHistory.getInstance().getHistory().toString());
    }

    @Test
    public void speakerDownloadsAndPlaysEnglishWordsOnly() throws Exception {
        File speech = new File(Device.SPEECH_FILE);
        speech.delete();
        type("apple");
        DictPronounceControlButton speaker = dict.findViewById(R.id.DictDoPronounce);
        assertEquals(R.drawable.audio, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        Field speecher = DictApplication.class.getDeclaredField("speecher");
        speecher.setAccessible(true);
        Object pronouncer = speecher.get(DictApplication.getInstance());
        Field player = pronouncer.getClass().getDeclaredField("player");
        player.setAccessible(true);
        Device.waitFor(() -> {
            try {
                MediaPlayer playing = (MediaPlayer) player.get(pronouncer);
                return playing != null && shadowOf(playing).getState() == ShadowMediaPlayer.State.STARTED;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("RIFF", new String(Files.readAllBytes(speech.toPath()), 0, 4, "US-ASCII"));

        type("苹果");
        assertEquals(R.drawable.audio_disable, shadowOf(speaker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void otherLanguagesQueryTheWeb() throws Exception {
        SelectLanguageButton language = dict.findViewById(R.id.DictTypeSelector);
        language.setSelection(1);
        Device.idle();
        assertEquals(1, DictApplication.getInstance().getLanguageId());
        search("ねこ");
        Device.waitFor(() -> Device.page(result).contains("n. 猫"));
        assertNotNull(dict.QueryServer().queryWordInBuffer("ねこ"));
    }
}
