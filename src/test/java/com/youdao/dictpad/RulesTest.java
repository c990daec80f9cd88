/*
 * Pins the small rules the screens rest on: the word stemmer, the order and cursor of the query
 * history, history page buffers, back-link insertion in result HTML, link rendering, reuse of one
 * wiki SAX handler, the login URL, string and counter storage, and query trimming. Each test calls
 * the class under test directly, with no screen, after Device.setUp. The expected values are
 * worked examples of each rule, so a change to a rule shows up as a changed string or number.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.dictpad.Activity.DictBaseActivity;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.parser.DictWordStemmer;
import com.youdao.dictpad.parser.WikiHandler;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.utils.DictHtmlProcessor;
import com.youdao.dictpad.utils.StringIO;
import com.youdao.dictpad.webengine.DictHtmlRender;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The rules the screens rest on: stemming, history order, back links, stored strings and counters. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static String stem(String word) {
        DictWordStemmer stemmer = new DictWordStemmer(word);
        // A stemmer prints as its stem, and a ? is appended when hasDup reports a second possible
        // stem, so played gives play? and knives gives knif?.
        return stemmer + (stemmer.hasDup() ? "?" : "");
    }

    @Test
    public void stemmerUndoesOneInflection() {
        // Each case undoes one ending: ies to y, es after sh, ied to y, a doubled consonant before
        // ing or er, ying to ie, and ier to y; passed keeps its e because only the d goes.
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
        // An empty word yields a null stem, not an empty one.
        assertNull(new DictWordStemmer("").toString());
    }

    @Test
    public void historyKeepsNewestFirstWithoutRepeats() {
        QueryWordsHistory history = QueryWordsHistory.getInstance();
        // Adding a again moves it to the front without a second copy, and the empty word is not
        // stored, which leaves a, c, b.
        for (String word : new String[] {"a", "b", "c", "a", "a", ""}) {
            history.addHistory(word);
        }
        assertEquals(Arrays.asList("a", "c", "b"), history.getHistory());
        // The cursor starts at the newest entry, so nothing lies after it; movePrevious walks to
        // older words and gives null past the oldest, and moveNext steps back toward newer ones.
        assertFalse(history.enableMoveNext());
        assertEquals("c", history.movePrevious());
        assertEquals("b", history.movePrevious());
        assertNull(history.movePrevious());
        assertEquals("c", history.moveNext());
        // An index past the end gives an empty string, not an exception.
        assertEquals("", history.getHistoryItem(7));
    }

    @Test
    public void historyBufferNamesStayInTheCacheFolder() {
        // A key containing a slash is stored and read back under that same key, and it does not
        // collide with b, the part after the slash.
        QueryWordsHistory.getInstance().addHistoryBuffer("a/b", "page of a/b");
        assertEquals("page of a/b", QueryWordsHistory.getInstance().getHistoryBuffer("a/b"));
        assertNull(QueryWordsHistory.getInstance().getHistoryBuffer("b"));
    }

    @Test
    public void onlyPlainTextWordsBecomeBackLinks() {
        String html = new DictHtmlProcessor("<li>n. <b>round</b> fruit</li><a href=\"link:x\">tree</a><script>var v</script>", null)
                .getProcessedString();
        // Plain words inside elements become hidden back: links, even inside b; text already
        // inside a link and script text do not, and the part of speech n. is skipped.
        assertTrue(html.contains("n. <b><a class=link_display_none href=\"back:round\">round</a></b>"));
        assertTrue(html.contains("href=\"back:fruit\""));
        assertFalse(html.contains("back:tree"));
        assertFalse(html.contains("back:var"));
        assertFalse(html.contains("back:n\""));
    }

    @Test
    public void linkItemsKeepTheLinkScheme() {
        YDDictEntities.YDWebSimpleDictTranItem item = new YDDictEntities.YDWebSimpleDictTranItem();
        item.type = YDDictEntities.YDWebSimpleDictTranItem.LINK_ITEM;
        item.value = "ice cream";
        item.subValue = "app:ds:ice cream";
        StringBuilder page = new StringBuilder();
        DictHtmlRender.writeTranItemList(page, new LinkedList<>(Arrays.asList(item)));
        // The href is built from value, not subValue: it is form-encoded, with the space as +,
        // behind the link: scheme.
        assertEquals("<a href=\"link:ice+cream\">ice cream</a>", page.toString());
    }

    @Test
    public void oneWikiHandlerReadsAListThenAnArticle() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        WikiHandler handler = new WikiHandler();
        // The same handler parses a search list and then an article; afterwards it must hold the
        // article's entity, so the second parse replaces what the first left.
        factory.newSAXParser().parse(new InputSource(new StringReader(
                "<yodaodict><BAIKE-SEARCH><item><title>Apple</title></item></BAIKE-SEARCH></yodaodict>")), handler);
        factory.newSAXParser().parse(new InputSource(new StringReader(
                "<yodaodict><BAIKE-DETAILS><title>Pear</title><url>u</url></BAIKE-DETAILS></yodaodict>")), handler);
        assertEquals("Pear", ((YDDictEntities.YDWikiEntity) handler.entity).title);
    }

    @Test
    public void loginSendsEncodedCredentialsOverHttps() throws Exception {
        // &, + and # are percent-encoded so they cannot split or end the query, and the scheme is
        // https.
        assertEquals("https://reg.163.com/services/userlogin?username=a%26b&password=p%2B%23&type=1&product=search",
                Conf.buildLoginUrl("a&b", "p+#"));
    }

    @Test
    public void storedStringsAndCountersReadBack() throws Exception {
        StringWriter out = new StringWriter();
        // The empty string and non-ASCII text must survive a write and read round trip, in order.
        StringIO.writeStrings(out, Arrays.asList("apple", "", "苹果"));
        List<String> back = new ArrayList<>();
        StringIO.readStrings(new StringReader(out.toString()), back);
        assertEquals(Arrays.asList("apple", "", "苹果"), back);

        StringWriter longStrings = new StringWriter();
        // An empty long string reads back as null, and the reader is left exactly at the next
        // string, so pear follows.
        StringIO.writeLongString(longStrings, "");
        StringIO.writeString(longStrings, "pear");
        StringReader longBack = new StringReader(longStrings.toString());
        assertNull(StringIO.readLongString(longBack));
        assertEquals("pear", StringIO.readString(longBack));

        DictStatistics statistics = DictStatistics.getInstance();
        statistics.reset();
        // 70000 is larger than 65535, the largest 16-bit value, and the counter must still
        // round-trip through a writer and reader.
        statistics.increase(DictStatistics.QUERY_WIKI_DURATION, 70000);
        StringWriter saved = new StringWriter();
        statistics.save(saved);
        statistics.reset();
        statistics.read(new StringReader(saved.toString()));
        assertTrue(statistics.toString().contains("&QueryWikiDuration=70000"));

        // 0xD800 is a 16-bit piece in the surrogate range
        statistics.reset();
        // 55296 is 0xD800; a count in the surrogate range must survive being saved to, and read
        // from, the named file through the application.
        statistics.increase(DictStatistics.QUERY_WIKI_DURATION, 0xD800);
        statistics.save("statistics", DictApplication.getInstance());
        statistics.reset();
        statistics.read("statistics", DictApplication.getInstance());
        assertTrue(statistics.toString().contains("&QueryWikiDuration=55296"));
    }

    @Test
    public void queryTextIsTrimmedOfSpacesOnly() {
        // Only spaces are trimmed: a leading tab stays, text of only spaces becomes empty, and
        // null gives empty.
        assertEquals("ab", DictBaseActivity.deleteStrSpace("  ab "));
        assertEquals("", DictBaseActivity.deleteStrSpace("   "));
        assertEquals("\tab", DictBaseActivity.deleteStrSpace("\tab"));
        assertEquals("", DictBaseActivity.deleteStrSpace(null));
    }
}
