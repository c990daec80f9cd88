package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.dictpad.Activity.DictBaseActivity;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.parser.DictWordStemmer;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.utils.DictHtmlProcessor;
import com.youdao.dictpad.utils.StringIO;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: stemming, history order, back links, stored strings and counters. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static String stem(String word) {
        DictWordStemmer stemmer = new DictWordStemmer(word);
        return stemmer + (stemmer.hasDup() ? "?" : "");
    }

    @Test
    public void stemmerUndoesOneInflection() {
        assertEquals("fly", stem("flies"));
        assertEquals("wish", stem("wishes"));
        assertEquals("knif?", stem("knives"));
        assertEquals("carry", stem("carried"));
        assertEquals("passe", stem("passed"));
        assertEquals("play?", stem("played"));
        assertEquals("run", stem("running"));
        assertEquals("tie", stem("tying"));
        assertEquals("happy", stem("happier"));
        assertEquals("big", stem("bigger"));
        assertEquals("word", stem("word"));
        assertNull(new DictWordStemmer("").toString());
    }

    @Test
    public void historyKeepsNewestFirstWithoutRepeats() {
        QueryWordsHistory history = QueryWordsHistory.getInstance();
        for (String word : new String[] {"a", "b", "c", "a", "a", ""}) {
            history.addHistory(word);
        }
        assertEquals(Arrays.asList("a", "c", "b"), history.getHistory());
        assertFalse(history.enableMoveNext());
        assertEquals("c", history.movePrevious());
        assertEquals("b", history.movePrevious());
        assertNull(history.movePrevious());
        assertEquals("c", history.moveNext());
        assertEquals("", history.getHistoryItem(7));
    }

    @Test
    public void historyBufferNamesStayInTheCacheFolder() {
        QueryWordsHistory.getInstance().addHistoryBuffer("a/b", "page of a/b");
        assertEquals("page of a/b", QueryWordsHistory.getInstance().getHistoryBuffer("a/b"));
        assertNull(QueryWordsHistory.getInstance().getHistoryBuffer("b"));
    }

    @Test
    public void onlyPlainTextWordsBecomeBackLinks() {
        String html = new DictHtmlProcessor("<li>n. round fruit</li><a href=\"link:x\">tree</a><script>var v</script>", null)
                .getProcessedString();
        assertTrue(html.contains("n. <a class=link_display_none href=\"back:round\">round</a>"));
        assertTrue(html.contains("href=\"back:fruit\""));
        assertFalse(html.contains("back:tree"));
        assertFalse(html.contains("back:var"));
        assertFalse(html.contains("back:n\""));
    }

    @Test
    public void storedStringsAndCountersReadBack() throws Exception {
        StringWriter out = new StringWriter();
        StringIO.writeStrings(out, Arrays.asList("apple", "", "苹果"));
        List<String> back = new ArrayList<>();
        StringIO.readStrings(new StringReader(out.toString()), back);
        assertEquals(Arrays.asList("apple", "", "苹果"), back);

        DictStatistics statistics = DictStatistics.getInstance();
        statistics.reset();
        statistics.increase(DictStatistics.QUERY_WIKI_DURATION, 70000);
        StringWriter saved = new StringWriter();
        statistics.save(saved);
        statistics.reset();
        statistics.read(new StringReader(saved.toString()));
        assertTrue(statistics.toString().contains("&QueryWikiDuration=70000"));
    }

    @Test
    public void queryTextIsTrimmedOfSpacesOnly() {
        assertEquals("ab", DictBaseActivity.deleteStrSpace("  ab "));
        assertEquals("", DictBaseActivity.deleteStrSpace("   "));
        assertEquals("\tab", DictBaseActivity.deleteStrSpace("\tab"));
        assertEquals("", DictBaseActivity.deleteStrSpace(null));
    }
}
