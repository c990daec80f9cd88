/*
 * Builds complete HTML pages as strings in a caller-supplied StringBuilder, for dictionary
 * lookups, encyclopedia entries, word-review cards and a few fixed pages, with labels taken from
 * the application's string resources. Every assembled page follows one order: a head writer opens
 * the document and the div with id main, content writers append blocks, and writeHtmlEnd appends
 * the hidden loading tip and closes everything. Inline scripts toggle elements by id, so the ids
 * that content methods write must match the ones the scripts look up. Phonetics are drawn as
 * per-character glyph images, found through a static map that is filled lazily.
 */
package com.youdao.dictpad.webengine;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.entities.YDDictEntities.YDLocalDictEntity;
import com.youdao.dictpad.entities.YDDictEntities.YDWebDictWordTran;
import com.youdao.dictpad.entities.YDDictEntities.YDWebDictWordTranExam;
import com.youdao.dictpad.entities.YDDictEntities.YDWebDictWordTrans;
import com.youdao.dictpad.entities.YDDictEntities.YDWebSimpleDictTranItem;
import com.youdao.dictpad.entities.YDDictEntities.YDWikiEntity;
import com.youdao.dictpad.entities.YDDictEntities.YDWikiItem;
import com.youdao.dictpad.entities.YDDictEntities.YDWikiItemList;
import com.youdao.dictpad.entities.YDDictEntities.YDWikiListEntity;
import com.youdao.dictpad.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class DictHtmlRender {

    /**
     * The single %s fills target-densitydpi in the viewport tag, and every caller here passes
     * "medium-dpi". The head is left open so that CSS and scripts can be appended before
     * HTML_BEGIN_TAIL closes it.
     */
    private static final String HTML_BEGIN_HEAD_FORMAT = "<html><head>"
            + "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1.0, user-scalable=false,target-densitydpi=%s\" />"
            + "<style type=\"text/css\">"
            + "@font-face {font-family: MyFont;src: url(\"file:///android_asset/font/segoeui.ttf\")}"
            + "body {font-family: MyFont;}</style>";

    /**
     * Link prefixes go in front of an href value. A link is the prefix followed directly by the
     * URL-encoded argument, for example "link:" then "a+b".
     */
    public static final String PRONOUNCE_LINK = "speech:";
    public static final String WEB_QUERY_LINK = "link:";
    public static final String SENTENCE_LINK = "audio:";
    public static final String WEB_TRAN_LINK = "trans:";
    public static final String WIKI_QUERY_LINK = "app:bk:";
    public static final String BACK_QUERY_LINK = "back:";
    public static final String GO_TO_OFFLINE_DICT = "offlineDict:";
    public static final String ADD_NOTE_LINK = "add:";
    public static final String REMEBER_NOTE_LINK = "remeber:";
    public static final String FORGET_NOTE_LINK = "forget:";
    public static final String REMOVE_NOTE_LINK = "rm:";
    public static final String MORE_SENTENCES_LINK_PLUS = "lj:";
    public static final String WIKI_SEARCH_TOKEN = "&wikisearch";
    public static final String FINISH_REVIEW_LINK = "finish:";

    private static final String TAG = "DictHtmlRender";
    /**
     * Closes the head, opens the body with a hidden loading_page div, and opens div main, which
     * HTML_END closes. The localized loading label is read when the class is initialized, so
     * DictApplication.getInstance() must already return a live application by then. The same holds
     * for LODDING_TIP, END_OF_REVIEW_PLAN_PAGE and LOADING_TIP_PAGE.
     */
    private static final String HTML_BEGIN_TAIL =
            "</head><body bgcolor=\"white\" style=\"color:#444444;line-height:140%\">" + "<div style=\"display:none\" id=\"loading_page\" style=\"margin-left:10px\"><img align=absmiddle src=\"images/loading.gif\">&nbsp;&nbsp;"
                    + DictApplication.getInstance().getString(R.string.loading) + ".</div>"
                    + "<div id=\"main\">";
    private static final String HTML_END = "</div></body></html>";
    /**
     * Hidden element with id loading_tip. writeHtmlEnd appends it to every assembled page, and the
     * functions in LOCAL_SCRIPT show or hide it by that id.
     */
    private static final String LODDING_TIP =
            "<p><div id=\"loading_tip\" align=\"center\"  style=\"display:none\"><img align=absmiddle src=\"images/loading.gif\">&nbsp;&nbsp;"
                    + DictApplication.getInstance().getString(R.string.loading) + "</div></p>";
    /**
     * Scripts for pages started by writeLocalHtmlBegin. hidewebsearchbutton is the onclick of the
     * button in QUERY_WEB_BTN_FORMAT and swaps that button for the loading tip. loadingNext hides
     * main and shows both loading elements. cancelLoading hides the loading elements again and
     * clears main's class name.
     */
    private static final String LOCAL_SCRIPT =
            "<script language=\"javascript\">" + "function hidewebsearchbutton()" + "{"
                    + "document.getElementById(\"websearchbutton\").style.display=\"none\";"
                    + "document.getElementById(\"loading_tip\").style.display=\"\";" + "}"
                    + "function loadingNext()"
                    + "{"
                    + "document.getElementById(\"loading_page\").style.display=\"\";"
                    + "document.getElementById(\"loading_tip\").style.display=\"\";"
                    + "document.getElementById(\"main\").style.display=\"none\";"
                    + "}"
                    + "function cancelLoading()"
                    + "{"
                    + "document.getElementById(\"loading_tip\").style.display=\"none\";"
                    + "document.getElementById(\"loading_page\").style.display=\"none\";"
                    + "document.getElementById(\"main\").className=\"\";"
                    + "}</script>";

    /**
     * Every 1500 ms this hides the element with id word and shows the one with id detail. The
     * trailing div opens detail itself, so the caller must append the detail content and then one
     * closing div.
     */
    private static final String NOTE_PLAYER_SCRIPT =
            "<script language=\"javascript\">" + "function chg() {"
                    + "var p=document.getElementById(\"word\");" + "p.style.display=\"none\";"
                    + "var o = document.getElementById(\"detail\");" + "o.style.display = \"\";"
                    + "}" + "setInterval(\"chg()\",1500);" + "</script>"
                    + "<div id=\"detail\" style=\"display:none;\">";

    /**
     * Only writeHtmlBegin defines this. Tapping the show_detail image hides word and show_detail
     * and shows detail. It shows query_web only if the page contains it, so the same script serves
     * pages with and without the web query button.
     */
    private static final String CLICK_SCRIPT =
            "<script language=\"javascript\">" + "function click_image() {"
                    + "var p=document.getElementById(\"word\");" + "p.style.display=\"none\";"
                    + "var o = document.getElementById(\"detail\");" + "o.style.display = \"\";"
                    + "var image=document.getElementById(\"show_detail\");"
                    + "image.style.display=\"none\";" + "var link=document.getElementById(\"query_web\");" + "if (link)" + "link.style.display=\"\";"
                   + "}" + "</script>";

    private static final String HTML_CSS = "<link href=\"css/style.css\" rel=\"stylesheet\" type=\"text/css\" /> ";

    /**
     * Fixed centered image used as the encyclopedia start page; the format has no placeholders.
     */
    private static final String WIKI_PAGE_FORMAT = "<br><div align=\"center\"><img src=\"file:///android_asset/earthpic.png\"></div>";

    /**
     * Declares global_q for scripts/offlinedict.js. The %s sits inside double quotes, which is why
     * writeLocalDict passes the word through escapeJsString first.
     */
    private static final String LOCAL_DICT_SCRIPT_FORMAT =
            "<script type=\"text/javascript\" src=\"scripts/offlinedict.js\"></script><script language=\"javascript\">var global_q = \"%s\"</script>";
    private static final String WEB_DICT_SCRIPT = "";
    private static final String COMMON_SCRIPT = "<script type=\"text/javascript\" src=\"scripts/dict.js\"></script>";
    /**
     * The arguments are the prefix and the URL-encoded word, so "good day" becomes the href
     * "speech:good+day" beside a speaker icon.
     */
    private static final String SPEECH_LINK_FORMAT =
            "&nbsp;&nbsp;<a href=\"%s%s\"><img align=absmiddle src=\"file:///android_asset/audio.png\"></a>";
    private static final String WORD_BLOCK_FORMAT = "<p class=content><b>%s</b></p>";
    private static final String WORD_BLOCK_FOR_PLAYER_FORMAT =
            "<br><p class=content><h1 align=\"center\"><strong>%s</h1></strong>";
    private static final String WORD_BLOCK_FOR_REM_PLAYER_FORMAT =
            "<p class=content><div align=\"center\"><br><br><span style=\"font-weight:bold;font-size:20px;\">%s</span></div>";
    /**
     * Both %s receive the same HTML-encoded word: once as visible text and once after speech: in
     * the href.
     */
    private static final String WORD_BLOCK_FOR_REM_PLAYER_WITH_SOUND_LINK_FORMAT =
            "<p class=content><div align=\"center\"><br><br><span style=\"font-weight:bold;font-size:20px;\">%s</span>&nbsp;&nbsp;<a href=\"speech:%s\"><img align=absmiddle src=\"file:///android_asset/audio.png\"></a></div>";
    /**
     * The arguments are the prefix, the encoded key, a suffix token and the visible label. The
     * suffix is added after encoding, so it stays literal.
     */
    private static final String WIKI_LINK_TYPE_FORMAT =
            "<p class=content><a href=\"%s%s%s\">%s>></a></p>";
    /**
     * Opens div detail without closing it, so writeHiddenLocalDict appends the content and then
     * the closing div. The image calls click_image, which exists only on pages begun with
     * writeHtmlBegin.
     */
    private static final String HIDE_LOCAL_DICT_SCRIPT =
            "<div  id=\"show_detail\"><center><img src=\"file:///android_asset/show_detail.png\" onclick=\"click_image()\"/></center></div><div id=\"detail\" style=\"display:none;\">";
    /**
     * The argument order is source label, href, then link text. writeScriptLink passes them in
     * this order, which differs from its own parameter order.
     */
    private static final String SCRIPT_LINK_FORMAT =
            "<div class=script>%s<a class=gray href=\"%s\">%s</a></div>";
    private static final String LINK_FORMAT = "<a href=\"%s%s\">%s</a>";
    private static final String TRANS_BLOCK_FORMAT = "<div class=content><strong>[%s]</strong></div>";
    /**
     * Takes seven arguments: four resource labels alternating with three copies of the application
     * version. The version fills the keyfrom query values of three links.
     */
    private static final String INDEX_PAGE_FORMAT =
            "<div class=\"content\" align=\"center\"><img src=\"file:///android_asset/logo.png\"><p>&nbsp;&nbsp;<a href=\"http://www.dictportal.example\">%s</a>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://wap.dictportal.example/softs?os=android&keyfrom=mdict.%s.androidpad\">%s</a></p><p><a href=\"http://m.note.dictportal.example/noteproxy/download?todo=download&platform=android&keyfrom=mdict.%s.androidpad\">%s</a>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://m.dictportal.example/feedback?keyfrom=mdict.%s.androidpad&prodtype=dict.client\">%s</a></p></div>";
    private static final String HELP_LIST_FORMAT =
            "<li>%s\"<a href=\"http://www.dictportal.example/m/search?q=%s\">%s</a>\"</li>";
    private static final String IMAGE_TYPE_FORMAT =
            "<img align=AbsMiddle height=\"16\" src=\"http://dict.dictportal.example/%s\"></img>";
    /**
     * Used as the visible text of a query link, so the page shows a button inside the anchor. Its
     * onclick calls hidewebsearchbutton from LOCAL_SCRIPT.
     */
    private static final String QUERY_WEB_BTN_FORMAT =
            "<input id=\"websearchbutton\" style=\"\" value=\"%s\" type=\"button\" onclick=\"hidewebsearchbutton()\"\\>";
    private static final String REMEBER_BTN =
            "<img src=\"file:///android_asset/images/rem_remeber.png\" style=\"height:40px\"/>";
    private static final String FORGET_BTN =
            "<img src=\"file:///android_asset/images/rem_forget.png\" style=\"height:40px\"/>";
    /**
     * A standalone page, not built with the head and end writers. Its single link uses the finish:
     * prefix with the value done.
     */
    private static final String END_OF_REVIEW_PLAN_PAGE =
            "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/><meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=4.0, user-scalable=yes\" /></head><body>"
                    + "<p><div id=\"finish_tip\" align=\"center\"><br><br><img src=\"images/rem_finish.png\" style=\"width:310px\"/> <div style=\"color:227ac3;width:220px\">"
                    + DictApplication.getInstance().getString(R.string.finish_review_tip)
                    + "</div><br><a href=\"finish:done\"><img src=\"file:///android_asset/images/rem_done.png\" style=\"height:40px\"/></a></div></p></body></html>";

    /**
     * A standalone page that shows only a loading image and label, independent of the head and end
     * writers.
     */
    private static final String LOADING_TIP_PAGE =
            "<html><head>"
                    + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>"
                    + "<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi,user-scalable=false\" /></head>"
                    + "<body>" + "<p><div id=\"loading_tip\" align=\"center\" "
                    + "style=\"height: 300px;vertical-align: middle;margin: 50px;\">"
                    + "<img align=absmiddle src=\"images/loading.gif\">&nbsp;&nbsp;"
                    + DictApplication.getInstance().getString(R.string.loading) + "</div></p>"
                    + "</body></html>";

    /**
     * Keys are character codes that have a glyph image in assets/fonts. The value is always 1, and
     * only whether a key is present is read. The map stays null until the first hasPhonetic call
     * fills it.
     */
    private static HashMap<Integer, Integer> map = null;

    // Collects the character codes that have a "<code>.png" glyph image in assets/fonts.
    private static void initMap() {
        AssetManager am = DictApplication.getInstance().getApplicationContext().getAssets();
        map = new HashMap<Integer, Integer>();
        String files[] = null;
        try {
            files = am.list("fonts");
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        int len = files.length;
        for (int i = 0; i < len; ++i) {
            String fName = files[i];
            int idx = fName.indexOf('.');
            // The text before the first dot is the code and the rest is the type, so "97.png"
            // registers key 97. Every png name in that folder must be a decimal number, because
            // parseInt throws otherwise.
            String fCode = fName.substring(0, idx);
            String fType = fName.substring(idx + 1);

            if (fType.equals("png")) {
                map.put(Integer.parseInt(fCode), 1);
            }
        }
    }

    /**
     * Reports whether a glyph image exists for the code. The first call loads the map from the
     * assets, and later calls reuse it.
     */
    public static boolean hasPhonetic(int aCode) {
        if (map == null) {
            initMap();
        }
        Integer val = map.get(aCode);
        return val != null;
    }

    /**
     * Start page built with the local head, so the loading scripts are present, and closed with
     * writeHtmlEnd like every assembled page.
     */
    public static String getDictDefaultIndex() {
        StringBuilder buffer = new StringBuilder();
        writeLocalHtmlBegin(buffer, "medium-dpi");
        buffer.append(String.format(
                INDEX_PAGE_FORMAT,
                DictApplication.getInstance().getString(R.string.youdao_search),
                DictApplication.getInstance().getApplicationVersion(),
                DictApplication.getInstance().getString(R.string.youdao_software),
                DictApplication.getInstance().getApplicationVersion(),
                DictApplication.getInstance().getString(R.string.youdao_promote_soft),
                DictApplication.getInstance().getApplicationVersion(),
                DictApplication.getInstance().getString(R.string.youdao_feed_back)));
        writeHtmlEnd(buffer);
        return buffer.toString();
    }
    
    public static String getLoadingTipPage() {
    	return LOADING_TIP_PAGE;
    }
    
    public static String getFinishReviewPage() {
    	return END_OF_REVIEW_PLAN_PAGE;
    }

    public static String getWikiDefaultIndex() {
        StringBuilder buffer = new StringBuilder();
        writeLocalHtmlBegin(buffer, "medium-dpi");
        buffer.append(String.format(WIKI_PAGE_FORMAT));
        writeHtmlEnd(buffer);
        return buffer.toString();
    }

    /**
     * Renders recognized text. The word and its phonetic go in one paragraph, then each
     * translation becomes a bold list item in white-styled markup. An empty word or an empty
     * translation list leaves out its block, which can leave only the head and end.
     */
    public static void writeOcrDict(final StringBuilder buffer, final YDLocalDictEntity entity) {
        writeHtmlBegin(buffer, "medium-dpi");
        if (entity.word != null && entity.word.length() > 0) {
            buffer.append("<p class=content><span class=white>");
            buffer.append(TextUtils.htmlEncode(entity.word));
            buffer.append("</span>");
            writePhonetic(buffer, entity.phonetic);
            buffer.append("</p>");
        }

        if (entity.translations.size() > 0) {
            int count = entity.translations.size();
            buffer.append("<div class=white><ul>");

            for (int i = 0; i < count; i++) {
                writeListItemBegin(buffer);
                writeEmphasizeWord(buffer, entity.translations.get(i));
                writeListItemEnd(buffer);
            }
            writeLinesBlockEnd(buffer);
        }
        writeHtmlEnd(buffer);
    }

    /**
     * Full offline lookup page: the script variable, the word block, and the base translation and
     * synonym sections when present. A hint paragraph replaces the sections when the entity
     * reports itself empty. The web query button comes last and is written in both cases.
     */
    public static void writeLocalDict(final StringBuilder buffer, final YDLocalDictEntity entity) {
        writeLocalHtmlBegin(buffer, "medium-dpi");
        buffer.append(String.format(LOCAL_DICT_SCRIPT_FORMAT, escapeJsString(entity.word)));
        writeWordBlock(buffer, entity.word, entity.phonetic);
        // Each section is skipped on its own when its list is empty, so a non-empty entity may
        // still show only one of them.
        if (!entity.isEmpty()) {
            int count = entity.translations.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_base_trans));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeEmphasizeWord(buffer, entity.translations.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
            count = entity.synonyms.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_similar_words));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeTran(buffer, entity.synonyms.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
        } else {
            buffer.append("<p class=content>"
                    + DictApplication.getInstance().getString(
                            R.string.dict_no_local_trans_tip)
                    + "</p>");
        }
        buffer.append("<br>");
        buffer.append("<br>");
        buffer.append("<p class=\"titleback2_css3\" align=\"center\" >");
        // The button markup is the link text and the raw word is the link value, so the href is
        // link: followed by the URL-encoded word.
        writeQueryLink(buffer, String.format(QUERY_WEB_BTN_FORMAT, DictApplication
                .getInstance().getString(R.string.dict_query_web_trans)), entity.word);
        buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        buffer.append("</p>");
        writeHtmlEnd(buffer);
    }

    /**
     * Has the same sections as writeLocalDict, but with the centered player word block and no
     * offlinedict.js variable. The web query button appears only when needLink is true;
     * writeDelayLocalDict and writeHiddenLocalDict pass false.
     */
    public static void writeLocalDictForPlayer(final StringBuilder buffer,
            final YDLocalDictEntity entity, boolean needLink) {
        writeLocalHtmlBegin(buffer, "medium-dpi");
        writeWordBlockForPlayer(buffer, entity.word, entity.phonetic);
        if (!entity.isEmpty()) {
            int count = entity.translations.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_base_trans));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeEmphasizeWord(buffer, entity.translations.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
            count = entity.synonyms.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_similar_words));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeTran(buffer, entity.synonyms.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
        } else {
            buffer.append(String.format(
                    "<p class=content>%s</p>",
                    DictApplication.getInstance().getString(R.string.dict_no_local_trans_tip)));
        }
        if (needLink) {
            buffer.append("<p align=\"center\">");
            writeQueryLink(
                    buffer,
                    String.format(QUERY_WEB_BTN_FORMAT, DictApplication.getInstance().getString(
                            R.string.dict_query_web_trans)), entity.word);
            buffer.append("</p>");
        }

        writeHtmlEnd(buffer);
    }

    /**
     * Review card. The word block stays visible, while translations, synonyms and the remember and
     * forget links sit in a hidden detail div. The word div holds the show_detail image, whose
     * click_image handler reveals detail. The page has no query_web element, so that branch of the
     * script does nothing.
     */
    public static void writeLocalDictForRemPlayer(final StringBuilder buffer,
            final YDLocalDictEntity entity, boolean needLink) {
        writeHtmlBegin(buffer, "medium-dpi");
        writeWordBlockForRemPlayer(buffer, entity.word, entity.phonetic);
        buffer.append("<div id=\"detail\" style=\"display:none\">");
        if (!entity.isEmpty()) {
            int count = entity.translations.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_base_trans));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeEmphasizeWord(buffer, entity.translations.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
            count = entity.synonyms.size();
            if (count > 0) {
                writeTitle(buffer,
                        DictApplication.getInstance().getString(R.string.dict_similar_words));
                writeLinesBlockBegin(buffer);
                for (int i = 0; i < count; i++) {
                    writeListItemBegin(buffer);
                    writeTran(buffer, entity.synonyms.get(i));
                    writeListItemEnd(buffer);
                }
                writeLinesBlockEnd(buffer);
            }
        } else {
            buffer.append(String.format(
                    "<p class=content>%s</p>",
                    DictApplication.getInstance().getString(R.string.dict_no_local_trans_tip)));
        }
        buffer.append("<br><p align=\"center\">");
        // The button images are the link text and the word is the link value. This gives hrefs of
        // remeber: and forget: followed by the URL-encoded word.
        writeRemeberLink(buffer, REMEBER_BTN, entity.word);
        buffer.append("&nbsp;&nbsp;");
        writeForgetLink(buffer, FORGET_BTN, entity.word);
        buffer.append("</p>");
        buffer.append("</div>");
        buffer.append("<div id=\"word\">");
        buffer.append("<div  id=\"show_detail\"><center><img src=\"file:///android_asset/show_detail.png\" onclick=\"click_image()\"/></center></div>");

        buffer.append("</div>");
        writeHtmlEnd(buffer);
    }

    /**
     * Player page that reveals the detail on its own: the word shows first, and NOTE_PLAYER_SCRIPT
     * switches to the detail after 1500 ms.
     */
    public static void writeDelayLocalDict(final StringBuilder buffer,
            final YDLocalDictEntity entity) {
        // The detail content is built first, as a complete page of its own, by
        // writeLocalDictForPlayer. It is then appended inside the detail div that
        // NOTE_PLAYER_SCRIPT opens, and the closing div after it matches that opening.
        StringBuilder subBuffer = new StringBuilder();
        writeLocalDictForPlayer(subBuffer, entity, false);
        writeHtmlBegin(buffer, "medium-dpi");
        buffer.append("<div id=\"word\"><p class=content><b>");
        StringBuilder wordBuffer = new StringBuilder();
        writeWordBlockForPlayer(wordBuffer, entity.word, entity.phonetic);
        buffer.append(wordBuffer);
        buffer.append("</p></div>");

        buffer.append(NOTE_PLAYER_SCRIPT);
        buffer.append(subBuffer);
        buffer.append("</div>");
        writeHtmlEnd(buffer);
    }

    /**
     * Player page where the detail waits for a tap. HIDE_LOCAL_DICT_SCRIPT opens the hidden detail
     * div, and the query_web paragraph stays hidden until click_image shows it.
     */
    public static void writeHiddenLocalDict(final StringBuilder buffer,
            final YDLocalDictEntity entity) {
        StringBuilder subBuffer = new StringBuilder();
        writeLocalDictForPlayer(subBuffer, entity, false);
        writeHtmlBegin(buffer, "medium-dpi");
        buffer.append("<div id=\"word\"><p class=content><b>");
        StringBuilder wordBuffer = new StringBuilder();
        writeWordBlockForPlayer(wordBuffer, entity.word, entity.phonetic);
        buffer.append(wordBuffer);
        buffer.append("</b></p><br>");

        buffer.append("</div>");

        buffer.append(HIDE_LOCAL_DICT_SCRIPT);
        buffer.append(subBuffer);
        buffer.append("</div>");
        buffer.append("<p align=\"center\" id=\"query_web\" style=\"display:none;\">");
        writeQueryLink(buffer, String.format(QUERY_WEB_BTN_FORMAT, DictApplication.getInstance()
                .getString(R.string.dict_query_web_trans)), entity.word);
        buffer.append("</p>");
        writeHtmlEnd(buffer);
    }

    /**
     * When the list has no items this writes nothing, not even the head, so the caller's buffer is
     * left unchanged.
     */
    public static void writeWikiList(final StringBuilder buffer, final YDWikiListEntity list) {
    	if (list.items.size() == 0)
    		return;
        writeHtmlBegin(buffer, "medium-dpi");
        // Suggested spellings get the app:bk: prefix because isQuery is false.
        writeTypos(buffer, list.typos, false);
        for (int i = 0; i < list.items.size(); i++) {
            writeTitle(buffer, list.items.get(i).key);
            writeWikiItem(buffer, list.items.get(i));
        }

        buffer.append("<hr>");
        writeWikiScript(buffer, list.name, list.url);
        writeHtmlEnd(buffer);
    }

    /**
     * An entity with no title counts as a miss: the sorry message and help list are written
     * instead of sections, and the source line is left out.
     */
    public static void writeWikiEntity(final StringBuilder buffer, final YDWikiEntity entity) {
        writeHtmlBegin(buffer, "medium-dpi");
        writeTypos(buffer, entity.typos, false);
        if (entity.title == null || entity.title.length() == 0) {
            buffer.append("<div class=content>");
            String no_result_keywords = " ";
            // An input of "bk:moon" yields "moon". A null input makes startsWith throw; the empty
            // catch swallows it and the keyword stays a single space.
            try {
                if (entity.input.startsWith("bk:"))
                    no_result_keywords = entity.input.substring(3);
                else
                    no_result_keywords = entity.input;
            } catch (Exception e) {

            }
            buffer.append(String.format(
                    DictApplication.getInstance().getString(R.string.wiki_sorry_text_format),
                    TextUtils.htmlEncode(no_result_keywords)));
            // Inside writeHelpList the keyword is URL-encoded for the search link and HTML-encoded
            // for its visible text.
            writeHelpList(buffer, no_result_keywords);
            buffer.append("</div>");
        } else {
            writeWordBlock(buffer, entity.title);

            // The head section and the section contents are appended as markup, without encoding.
            if (entity.headSection != null) {
                buffer.append("<div class=content>").append(entity.headSection).append("</div>");
            }
            // The last section is not rendered.
            for (int i = 0; i < entity.sections.size() - 1; i++) {
                writeTitle(buffer, entity.sections.get(i).subTitle);
                buffer.append("<div class=block>").append(entity.sections.get(i).content)
                        .append("</div>");
            }
            buffer.append("<hr>");
            writeWikiScript(buffer, entity.name, entity.url);
        }
        writeHtmlEnd(buffer);
    }

    /**
     * Head for web dictionary pages: a fixed medium-dpi, the CSS and dict.js. WEB_DICT_SCRIPT is
     * empty, and unlike writeHtmlBegin no click_image script is defined.
     */
    public static void writeDictHtmlBegin(final StringBuilder buffer) {
        buffer.append(String.format(HTML_BEGIN_HEAD_FORMAT, "medium-dpi"));
        buffer.append(HTML_CSS);
        buffer.append(COMMON_SCRIPT);
        buffer.append(WEB_DICT_SCRIPT);
        buffer.append(HTML_BEGIN_TAIL);
    }

    /**
     * Head with dict.js and click_image. Pages that rely on show_detail or a hidden detail div
     * must start here.
     */
    public static void writeHtmlBegin(final StringBuilder buffer, String initialScale) {
        buffer.append(String.format(HTML_BEGIN_HEAD_FORMAT, initialScale));
        buffer.append(HTML_CSS);
        buffer.append(COMMON_SCRIPT);
        buffer.append(CLICK_SCRIPT);
        buffer.append(HTML_BEGIN_TAIL);
    }

    /**
     * Head with LOCAL_SCRIPT in place of dict.js. This is where hidewebsearchbutton and the
     * loading helpers come from on those pages.
     */
    public static void writeLocalHtmlBegin(final StringBuilder buffer, String initialScale) {
        buffer.append(String.format(HTML_BEGIN_HEAD_FORMAT, initialScale));
        buffer.append(HTML_CSS);
        buffer.append(LOCAL_SCRIPT);
        buffer.append(HTML_BEGIN_TAIL);
    }

    /**
     * Must come last. It appends the loading_tip element that the scripts look up, then closes
     * main, body and html, which the head writers opened.
     */
    public static void writeHtmlEnd(final StringBuilder buffer) {
        buffer.append(LODDING_TIP);
        buffer.append(HTML_END);
    }

    public static void writeWordBlock(final StringBuilder buffer, final String word) {
        if (word != null) {
            buffer.append(String.format(WORD_BLOCK_FORMAT, TextUtils.htmlEncode(word)));
        }
    }

    /**
     * Writes nothing for a null or empty word. Any phonetic follows on a new line inside the same
     * paragraph.
     */
    public static void writeWordBlock(final StringBuilder buffer, final String word, final String phonetic) {
        if (TextUtils.isEmpty(word)) {
            return;
        }
        buffer.append("<p class=content style=\"width:75%\">");
        buffer.append("<strong>");
        buffer.append(TextUtils.htmlEncode(word));
        buffer.append("</strong>");
        writePhonetic(buffer, phonetic);
        buffer.append("</p>");
    }

    /**
     * The header format opens a paragraph and an h1. When there is no phonetic, an extra break
     * keeps the vertical spacing, and the last closing p ends the outer paragraph.
     */
    public static void writeWordBlockForPlayer(final StringBuilder buffer, final String word,
            final String phonetic) {
        if (TextUtils.isEmpty(word)) {
            return;
        }

        buffer.append(String.format(WORD_BLOCK_FOR_PLAYER_FORMAT, TextUtils.htmlEncode(word)));
        if (TextUtils.isEmpty(phonetic)) {
            buffer.append("<br>");
        }
        buffer.append("<p align=\"center\">");
        writePhonetic(buffer, phonetic);
        buffer.append("</p>");
        buffer.append("</p>");
    }

    public static void writeWordBlockForRemPlayer(final StringBuilder buffer, final String word, final String phonetic) {
        if (TextUtils.isEmpty(word))
            return;
        String htmlWord = TextUtils.htmlEncode(word);
        // When Util.hasCharacter returns true a speaker link is added. Here the word in the href
        // is HTML-encoded, not URL-encoded as in writeSpeechLink.
        if (Util.hasCharacter(word)) {
            buffer.append(String.format(WORD_BLOCK_FOR_REM_PLAYER_WITH_SOUND_LINK_FORMAT, htmlWord, htmlWord));
        } else {
            buffer.append(String.format(WORD_BLOCK_FOR_REM_PLAYER_FORMAT, htmlWord));
        }

        buffer.append("<div align=\"center\">");
        writePhonetic(buffer, phonetic);
        buffer.append("</div>");
        buffer.append("</p>");
    }

    /**
     * Header for web results. The word's rich items are rendered in bold, followed by an optional
     * superscript, a bracketed origin, phonetic images, a speaker link and, when needNote is set,
     * an empty span with id note. An empty item list writes nothing at all.
     */
    public static void writeWordBlock(final StringBuilder buffer,
            final LinkedList<YDWebSimpleDictTranItem> word, final String phonetic,
            final String speech, final String phonesUp, final String origin, final boolean needNote) {
        if (word.size() != 0) {
            buffer.append("<p class=content>");
            buffer.append("<strong>");
            writeTranItemList(buffer, word);
            buffer.append("</strong>");
            if (phonesUp != null && phonesUp.length() > 0) {
                buffer.append(String.format("<sup>%s</sup>", phonesUp));
            }
            if (origin != null && origin.length() > 0) {
                buffer.append(String.format("<span class=script>[%s]</span>", origin));
            }
            writePhonetic(buffer, phonetic);
            writeSpeechLink(buffer, speech);
            if (needNote)
                buffer.append("&nbsp;&nbsp;<span id=\"note\"></span>");
            buffer.append("</p>");
        }
    }
    
    private static final int PHONETIC_LEFT_SQUARE_BRACKET = '[';
    private static final int PHONETIC_RIGHT_SQUARE_BRACKET = ']';

    // Renders each phonetic character as its glyph image from assets/fonts.
    public static void writePhonetic(final StringBuilder buffer, final String phonetic) {
        // A null or empty phonetic writes nothing. Otherwise each image name is the decimal code
        // of a character, so the opening bracket, appended as an int, produces fonts/91.png.
        if (phonetic != null && phonetic.length() > 0) {
            buffer.append("<br>");
            buffer.append("<span>");
            buffer.append(IMAGE_BEGIN).append(PHONETIC_LEFT_SQUARE_BRACKET).append(IMAGE_END);

            for (int i = 0; i < phonetic.length(); i++) {
                int t = phonetic.charAt(i);
                // Characters outside 0x20 to 0x454, or without an entry in the glyph map, are
                // dropped without notice. For example, "ab" with both glyphs present writes 97.png
                // and 98.png between the bracket images.
                if (t <= 0x0454 && t >= 0x0020) {
                    if (hasPhonetic(t)) {
                        buffer.append(IMAGE_BEGIN).append(t).append(IMAGE_END);
                    }
                }
            }
            buffer.append(IMAGE_BEGIN).append(PHONETIC_RIGHT_SQUARE_BRACKET).append(IMAGE_END);

            buffer.append("</span>");
        }
    }

    /**
     * Skips a null or empty word; otherwise the href has the form shown in SPEECH_LINK_FORMAT.
     */
    public static void writeSpeechLink(final StringBuilder buffer, final String word) {
        if (!TextUtils.isEmpty(word)) {
            buffer.append(String.format(SPEECH_LINK_FORMAT, PRONOUNCE_LINK, encode(word)));
        }
    }

    private static final String IMAGE_BEGIN = "<img align=absmiddle src=\"file:///android_asset/fonts/";
    private static final String IMAGE_END = ".png\">";

    public static void writeTypos(final StringBuilder buffer, final List<String> list,
            boolean isQuery) {
        // Each suggestion is HTML-encoded as text and URL-encoded in the href. The prefix is link:
        // for queries and app:bk: otherwise, with two spaces between links. An empty list writes
        // nothing.
        if (!list.isEmpty()) {
            String type;
            if (isQuery)
                type = WEB_QUERY_LINK;
            else
                type = WIKI_QUERY_LINK;
            buffer.append("<p class=content>"
                    + DictApplication.getInstance().getString(R.string.dict_suggest_txt));
            for (int i = 0; i < list.size(); i++) {
                writeLink(buffer, TextUtils.htmlEncode(list.get(i)), list.get(i), type);
                buffer.append("&nbsp;&nbsp;");
            }
            buffer.append("</p>");
        }
    }

    public static void writeRelatedLanguages(final StringBuilder buffer,
            final LinkedList<String> languages, String language, String original) {
        // Only the first alternative language is offered. The message joins the HTML-encoded
        // original query, the label of the searched language pair and that alternative. An empty
        // list writes nothing.
        if (languages.size() > 0) {
            buffer.append("<p class=content>")
                    .append(String.format(
                            DictApplication.getInstance().getString(R.string.dict_your_query),
                            TextUtils.htmlEncode(original)))
                    .append(String.format(
                            DictApplication.getInstance().getString(
                                    R.string.dict_has_no_result),
                            selectLanguage(language)))
                    .append(String.format(DictApplication.getInstance().getString(
                            R.string.dict_change_language), languages.get(0)))
                    .append("</p>");
        }
    }

    /**
     * Maps "eng", "jap" and "ko" to their language pair labels. Every other code, including null,
     * falls back to the French label.
     */
    private static String selectLanguage(String language) {
        String ret;
        if ("eng".equals(language)) {
            ret = DictApplication.getInstance().getString(R.string.dict_trans_chinese_english);
        } else if ("jap".equals(language)) {
            ret = DictApplication.getInstance().getString(R.string.dict_trans_chinese_japanese);
        } else if ("ko".equals(language)) {
            ret = DictApplication.getInstance().getString(R.string.dict_trans_chinese_korean);
        } else {
            ret = DictApplication.getInstance().getString(R.string.dict_trans_chinese_french);
        }
        return ret;
    }

    /**
     * Shows only the first wiki item, then a link for more results. Its href is app:bk:, the
     * encoded key and &wikisearch, so the key "cat" gives app:bk:cat&wikisearch. A null or empty
     * list writes nothing.
     */
    public static void writeWikiInDict(final StringBuilder buffer, final YDWikiItemList wiki) {
        if (wiki == null || wiki.items.isEmpty()) {
            return;
        }
        writeTitle(buffer, DictApplication.getInstance().getString(R.string.wiki));
        writeWikiItem(buffer, wiki.items.getFirst());
        buffer.append(String.format(WIKI_LINK_TYPE_FORMAT, WIKI_QUERY_LINK,
                encode(wiki.items.getFirst().key), WIKI_SEARCH_TOKEN, String.format(
                        DictApplication.getInstance().getString(R.string.more_related_wiki),
                        wiki.items.getFirst().key)));
    }

    /**
     * Writes a two-cell table. The left cell holds the summary, an ellipsis and a detail link to
     * app:bk: plus the encoded key. The right cell holds the image, only when one is present. The
     * summary and image URL are appended as given.
     */
    public static void writeWikiItem(final StringBuilder buffer, final YDWikiItem wiki) {
        buffer.append("<div class=block>");
        buffer.append("<table width=\"100%\">");
        buffer.append("<tr><td valign=\"top\">");
        buffer.append(wiki.summary).append("...").append("<a href=\"").append(WIKI_QUERY_LINK)
                .append(encode(wiki.key))
                .append(String.format("\">%s>></a></td>",
                        DictApplication.getInstance().getString(R.string.detial_info)));
        buffer.append("<td valign=\"top\">");
        if (wiki.image != null && wiki.image.length() > 0) {
            buffer.append("<img src=\"").append(wiki.image)
                    .append("\" width=\"160\" align=\"right\">");
        }
        buffer.append("</td></tr></table>");
        buffer.append("</div>");
    }

    /**
     * Writes two list items without an enclosing list: a hint to check the input, and a web search
     * link whose query is URL-encoded and whose text is HTML-encoded.
     */
    public static void writeHelpList(StringBuilder buffer, String input) {
        buffer.append(String.format("<li>%s</li>",
                DictApplication.getInstance().getString(R.string.please_check_input))).append(
                String.format(HELP_LIST_FORMAT,
                        DictApplication.getInstance().getString(
                                R.string.search_in_web), encode(input),
                        TextUtils.htmlEncode(input)));
    }

    /**
     * Turns a string into content for a double-quoted JavaScript literal. Null stays null, and
     * String.format then writes it as the text "null".
     */
    static String escapeJsString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void writeListItemsBlockBegin(final StringBuilder buffer) {
        buffer.append("<div><ol>");
    }

    public static void writeListItemsBlockEnd(final StringBuilder buffer) {
        buffer.append("</ol></div>");
    }

    public static void writeListItemBegin(final StringBuilder buffer) {
        buffer.append("<li>");
    }

    public static void writeListItemEnd(final StringBuilder buffer) {
        buffer.append("</li>");
    }

    public static void writeLinesBlockBegin(final StringBuilder buffer) {
        buffer.append("<div><ul>");
    }

    public static void writeLinesBlockEnd(final StringBuilder buffer) {
        buffer.append("</ul></div>");
    }

    public static void writeTitle(final StringBuilder buffer, final String title) {
        // The title is inserted as given, without HTML encoding.
        buffer.append(String.format(DICT_TITLE_FORMAT, title));
    }

    private static final String DICT_TITLE_FORMAT = "<div class=\"dicttab\">"
            + "<ul id='basic_head'>"
            + "<li id='basic_tab' class='active'>" + "<span>%s</span>" + "</li>" + "</ul>"
            + "</div>";

    public static void writeQueryLinkInLine(final StringBuilder buffer, String word, String link) {
        buffer.append("<p class=content>");
        writeQueryLink(buffer, word, link);
        buffer.append("</p>");
    }

    public static void writeQueryLink(final StringBuilder buffer, String word, String link) {
        // The href takes the link: prefix. word is the visible markup, and link is the value that
        // gets URL-encoded.
        writeLink(buffer, word, link, WEB_QUERY_LINK);
    }

    public static void writeGotoOfflineDictLink(final StringBuilder buffer, String word, String link) {
        writeLink(buffer, word, link, GO_TO_OFFLINE_DICT);
    }

    public static void writeRemeberLink(final StringBuilder buffer, String word, String link) {
        writeLink(buffer, word, link, REMEBER_NOTE_LINK);
    }

    public static void writeForgetLink(final StringBuilder buffer, String word, String link) {
        writeLink(buffer, word, link, FORGET_NOTE_LINK);
    }

    public static void writeWikiLink(final StringBuilder buffer, String word, String link) {
        writeLink(buffer, word, link, WIKI_QUERY_LINK);
    }
    
    public static void writeLink(final StringBuilder buffer, String word, String link,
            String prefix) {
        // word goes in unchanged as the anchor's inner HTML, while link is URL-encoded after the
        // prefix. writeQueryLink(b, "a b", "a b") writes <a href="link:a+b">a b</a>, so callers
        // encode word themselves when it is plain text.
        buffer.append(String.format(LINK_FORMAT, prefix, encode(link), word));
    }

    public static String encode(String str) {
        try {
            // Follows form-URL-encoding rules, so spaces become + and non-ASCII text becomes UTF-8
            // percent escapes. If the charset were rejected, the input would be returned
            // unchanged.
            str = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    public static void writeSimpleDictScript(final StringBuilder buffer, String name, String link) {
        writeScriptLink(buffer, DictApplication.getInstance().getString(R.string.dict_simple_dict_src), name, link);
    }

    public static void writeWikiScript(final StringBuilder buffer, String name, String link) {
        writeScriptLink(buffer, DictApplication.getInstance().getString(R.string.wiki_src), name, link);
    }

    public static void writeScriptLink(final StringBuilder buffer, String src, String name,
            String link) {
        // src is the source label shown before the anchor, link is its href and name is its text.
        buffer.append(String
                .format(SCRIPT_LINK_FORMAT, src, link, name));
    }

    public static void writeTran(StringBuilder buffer, YDWebDictWordTrans trans) {
        // Writes the part of speech in brackets when there is one, then the translation items with
        // their examples.
        if (trans.pos != null && trans.pos.length() > 0) {
            buffer.append(String.format(TRANS_BLOCK_FORMAT, trans.pos));
        }
        writeTranItems(buffer, trans.trans);
    }
    
    public static void writeTranItems(StringBuilder buffer, LinkedList<YDWebDictWordTran> items) {
        writeLinesBlockBegin(buffer);
        // Each translation becomes a bold li. Its examples follow in a separate div of class item,
        // placed after that li inside the same ul.
        for (int i = 0; i < items.size(); i++) {
            YDWebDictWordTran tran = items.get(i);
            writeListItemBegin(buffer);
            writeEmphasizeWord(buffer, tran.translation);
            writeListItemEnd(buffer);
            if (!tran.exams.isEmpty()) {
                buffer.append("<div class=item>");
                for (int j = 0; j < tran.exams.size(); j++) {
                    YDWebDictWordTranExam exam = tran.exams.get(j);
                    buffer.append("<div>");
                    // A missing description falls back to the localized sample sentence label.
                    buffer.append(exam.desc.value == null ? DictApplication
                            .getInstance().getString(R.string.dict_sample_sentence) : exam.desc.value);
                    buffer.append(":");
                    // The source text and " / " are written only when the example has source
                    // items; the explanation is always written.
                    if (exam.source.size() > 0) {
                        writeNormalWord(buffer, exam.source);
                        writeNormalWord(buffer, " / ");
                    }
                    writeNormalWord(buffer, exam.explaination);
                    buffer.append("</div>");
                }
                buffer.append("</div>");
            }
        }
        writeLinesBlockEnd(buffer);
    }

    // Words whose first, middle and last characters are below U+0100 become query links.
    public static void writeTran(StringBuilder buffer, String trans) {
        if (trans.length() == 0) {
            return;
        }
        // Checks the first, middle and last characters. "apple" has lastPos 4 and middle index 4
        // >> 1 = 2, and all three characters are below 256, so it becomes a link. A wide character
        // at any of those positions gives bold text instead. An empty string writes nothing.
        int lastPos = trans.length() - 1;
        if (trans.charAt(0) < 256 && trans.charAt(lastPos) < 256
                && trans.charAt(lastPos >> 1) < 256) {
            writeQueryLink(buffer, trans, trans);
        } else {
            writeEmphasizeWord(buffer, trans);
        }
    }

    public static void writeEmphasizeWord(final StringBuilder buffer,
            final LinkedList<YDWebSimpleDictTranItem> items) {
        buffer.append("<strong>");
        DictHtmlRender.writeTranItemList(buffer, items);
        buffer.append("</strong>");
    }

    public static void writeEmphasizeWord(final StringBuilder buffer, final String word) {
        // word is inserted as markup, without encoding.
        buffer.append(String.format("<strong>%s</strong>", word));
    }


    public static void writeNormalWord(final StringBuilder buffer, final LinkedList<YDWebSimpleDictTranItem> items) {
        DictHtmlRender.writeTranItemList(buffer, items);
    }

    public static void writeNormalWord(StringBuilder buffer, String word) {
        buffer.append(word);
    }

    public static void writeTranItemList(StringBuilder builder, LinkedList<YDWebSimpleDictTranItem> list) {
        // Builds rich text: normal items as raw text, up items as superscript, highlight items as
        // bold, link items as query links and image items as small images. Any other type is
        // dropped.
        for (int i = 0; i < list.size(); i++) {
            YDWebSimpleDictTranItem item = list.get(i);
            switch (item.type) {
                case YDWebSimpleDictTranItem.NORMAL_ITEM:
                    builder.append(item.value);
                    break;
                case YDWebSimpleDictTranItem.UP_ITEM:
                    builder.append(String.format("<sup>%s</sup>",
                            item.value));
                    break;
                case YDWebSimpleDictTranItem.HIGHLIGHT_ITEM:
                    builder.append(String.format("<strong>%s</strong>",
                            item.value));
                    break;
                case YDWebSimpleDictTranItem.LINK_ITEM:
                    // Without a subValue, the visible value also serves as the query.
                    if (item.subValue == null) {
                        writeQueryLink(builder, item.value, item.value);
                    } else {
                        // only the word is encoded, so the link: scheme stays readable
                        String link = item.subValue.replace("app:ds:", "");
                        writeLink(builder, item.value, link, WEB_QUERY_LINK);
                    }
                    break;
                case YDWebSimpleDictTranItem.IMAGE_ITEM:
                    // subValue is the image path, appended to the fixed image host in
                    // IMAGE_TYPE_FORMAT.
                    builder.append(String
                            .format(IMAGE_TYPE_FORMAT,
                                    item.subValue));
                    break;
                default:
                    break;
            }
        }
    }

    public static void changeLine(final StringBuilder buffer) {
        buffer.append("</br>");
    }
}
