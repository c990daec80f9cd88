/*
 * Stand-in for the remote services the app calls: the web dictionary (/dp/dp), translation
 * (/translate), the encyclopedia (/search), the software update check (/softupdate), the
 * statistics upload (/pageupdate) and the speech service (/speech). The app reaches it as the
 * HTTP proxy of the carrier's preferred APN, so requests arrive with any host and are routed by
 * the URL's path. The answers are built from the small word list and articles below; speech is
 * spoken by Debian's espeak-ng.
 *
 * Run alone: java -cp target/test-classes com.youdao.dictpad.stubs.RemoteServices [port]
 */
package com.youdao.dictpad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts an HTTP server on the loopback address as soon as it is constructed (port 0 picks a free
 * one, which port() then reports) and runs every request through handle(), which picks a reply by
 * the path's ending. Unmatched paths get 404, and an exception while building a reply gets 500.
 * Dictionary, translation and encyclopedia replies are built from the static WORDS and ARTICLES
 * tables. The public latestVersion, downloadUrl and uploads fields are the state a caller can set
 * or inspect between requests, and stop() shuts the server down.
 */
public class RemoteServices {
    /** language, word, phonetic, meanings separated by ';' */
    private static final String[][] WORDS = {
        {"eng", "apple", "ˈæpl", "n. 苹果; the round fruit of a tree"},
        {"eng", "book", "bʊk", "n. 书; v. 预订"},
        {"eng", "cat", "kæt", "n. 猫; a small animal"},
        {"eng", "fruit", "fruːt", "n. 水果; the part of a tree that you eat"},
        {"eng", "good", "ɡʊd", "adj. 好的"},
        {"eng", "morning", "ˈmɔːnɪŋ", "n. 早上"},
        {"eng", "tree", "triː", "n. 树"},
        {"eng", "water", "ˈwɔːtə", "n. 水"},
        {"eng", "world", "wɜːld", "n. 世界"},
        {"jap", "ほん", "hon", "n. 书"},
        {"jap", "さくら", "sakura", "n. 樱花"},
        {"jap", "ねこ", "neko", "n. 猫"},
        {"ko", "사과", "sagwa", "n. 苹果"},
        {"ko", "책", "chaek", "n. 书"},
        {"fr", "pomme", "pɔm", "n. 苹果"},
        {"fr", "livre", "livʁ", "n. 书"},
    };

    /** title, head section, then subtitle and content pairs */
    private static final String[][] ARTICLES = {
        {"Apple", "The apple is the fruit of the apple tree.",
            "Tree", "Apple trees are grown all over the world.",
            "Fruit", "The fruit is round and red, green or yellow.",
            "Name", "The word comes from Old English."},
        {"Orange", "The orange is a citrus fruit.",
            "Tree", "Orange trees grow in warm places.",
            "Fruit", "The fruit is sweet and has a thick skin.",
            "Name", "The name comes from Sanskrit."},
        {"Pear", "The pear is the fruit of the pear tree.",
            "Tree", "Pear trees live for a long time.",
            "Fruit", "The fruit is soft and sweet.",
            "Name", "The word comes from Latin."},
        {"Dictionary", "A dictionary lists the words of a language.",
            "Kinds", "Some dictionaries translate between two languages.",
            "History", "The first dictionaries were word lists.",
            "Name", "The word comes from Latin."},
    };

    private static final Map<String, String> TRANS_LANGUAGES = new HashMap<>();
    static {
        TRANS_LANGUAGES.put("EN", "eng");
        TRANS_LANGUAGES.put("JA", "jap");
        TRANS_LANGUAGES.put("KR", "ko");
        TRANS_LANGUAGES.put("FR", "fr");
    }

    private final HttpServer server;
    /** The version and download address the update check answers. */
    public volatile String latestVersion = "1.0.0";
    public volatile String downloadUrl = "http://download.dictpad.example/dictpad.apk";
    /** The statistics uploads received, newest last. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    public RemoteServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RemoteServices services = new RemoteServices(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("remote services on 127.0.0.1:" + services.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/xml; charset=utf-8";
        try {
            if (path.endsWith("/dp")) {
                body = utf8(dictFragment(query.get("q"), language(query.get("le"))));
                type = "text/html; charset=utf-8";
            } else if (path.endsWith("/translate")) {
                body = utf8(translation(query.get("i"), query.get("type")));
            } else if (path.endsWith("/search")) {
                body = utf8(wiki(query.get("q"), query.containsKey("wikisearch")));
            } else if (path.endsWith("/softupdate")) {
                body = utf8("<dictversion><android><latestversion>" + latestVersion + "</latestversion><downloadurl>"
                        + downloadUrl + "</downloadurl></android></dictversion>");
            } else if (path.endsWith("/pageupdate")) {
                uploads.add(exchange.getRequestURI().getRawQuery());
                System.out.println("statistics uploaded: " + exchange.getRequestURI().getRawQuery());
                body = utf8("<info><version>1</version><url></url></info>");
            } else if (path.endsWith("/speech")) {
                body = speak(query.get("audio"));
                type = "audio/wav";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String language(String le) {
        return le == null || le.isEmpty() ? "eng" : le;
    }

    private static String[] find(String language, String word) {
        for (String[] entry : WORDS) {
            if (entry[0].equals(language) && entry[1].equalsIgnoreCase(word)) {
                return entry;
            }
        }
        return null;
    }

    /** The entry's HTML, or "" for an unknown word. */
    static String dictFragment(String word, String language) {
        String[] entry = word == null ? null : find(language, word.trim());
        if (entry == null) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        html.append("<p class=content><strong>").append(escape(entry[1])).append("</strong> [")
                .append(escape(entry[2])).append("] <a href=\"speech:").append(encode(entry[1]))
                .append("\"><img align=absmiddle src=\"audio.png\"></a></p><div id=\"definition\" class=content><ul>");
        for (String meaning : entry[3].split(";")) {
            html.append("<li>").append(linkEntries(meaning.trim(), language, entry[1])).append("</li>");
        }
        html.append("</ul></div><p class=content><a href=\"app:bk:").append(encode(entry[1]))
                .append("\">Encyclopedia</a> <a href=\"trans:").append(encode(entry[1])).append("\">Translate</a></p>");
        return html.toString();
    }

    /** Words of a meaning that are entries themselves become link: links. */
    private static String linkEntries(String meaning, String language, String self) {
        StringBuilder html = new StringBuilder();
        for (String token : meaning.split(" ")) {
            if (html.length() > 0) {
                html.append(' ');
            }
            if (!token.equalsIgnoreCase(self) && find(language, token) != null) {
                html.append("<a href=\"link:").append(encode(token)).append("\">").append(escape(token)).append("</a>");
            } else {
                html.append(escape(token));
            }
        }
        return html.toString();
    }

    /** Word by word from the word list, in the direction the type names; unknown words stay. */
    static String translation(String input, String type) {
        if (input == null) {
            input = "";
        }
        boolean toChinese;
        String language;
        if (type == null || type.isEmpty()) {
            toChinese = !input.codePoints().anyMatch(c -> c >= 0x4e00 && c <= 0x9fa5);
            language = "eng";
        } else {
            toChinese = type.endsWith("2ZH_CN");
            language = TRANS_LANGUAGES.get(toChinese ? type.substring(0, 2) : type.substring(type.length() - 2));
        }
        StringBuilder out = new StringBuilder();
        if (toChinese) {
            for (String token : input.trim().split("\\s+")) {
                String[] entry = find(language, token);
                out.append(entry == null ? token : chinese(entry));
            }
        } else {
            // longest meaning first at each place of the Chinese text
            int i = 0;
            while (i < input.length()) {
                String[] best = null;
                for (String[] entry : WORDS) {
                    String zh = chinese(entry);
                    if (entry[0].equals(language) && input.startsWith(zh, i)
                            && (best == null || zh.length() > chinese(best).length())) {
                        best = entry;
                    }
                }
                if (best == null) {
                    out.append(input.charAt(i++));
                } else {
                    if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                        out.append(' ');
                    }
                    out.append(best[1]).append(' ');
                    i += chinese(best).length();
                }
            }
        }
        return "<response><input>" + escape(input) + "</input><translation><![CDATA[" + out.toString().trim()
                + "]]></translation></response>";
    }

    /** The Chinese of an entry's first meaning, without its part of speech. */
    private static String chinese(String[] entry) {
        String first = entry[3].split(";")[0].trim();
        return first.substring(first.indexOf(' ') + 1);
    }

    /**
     * q is "bk:" and the words. An article whose title matches answers the entity query; other
     * queries, and every list query, get the articles whose title or summary hold the words. An
     * entity query that no article holds gets details without a title: the app's no-result reply.
     */
    static String wiki(String q, boolean list) {
        String words = q == null ? "" : (q.startsWith("bk:") ? q.substring(3) : q).trim();
        StringBuilder xml = new StringBuilder("<yodaodict><input>").append(escape(q)).append("</input>");
        String[] match = null;
        for (String[] article : ARTICLES) {
            if (article[0].equalsIgnoreCase(words)) {
                match = article;
            }
        }
        if (match != null && !list) {
            xml.append("<BAIKE-DETAILS><title>").append(escape(match[0])).append("</title><headSection>")
                    .append(escape(match[1])).append("</headSection>");
            for (int i = 2; i + 1 < match.length; i += 2) {
                xml.append("<section><subtitle>").append(escape(match[i])).append("</subtitle><content>")
                        .append(escape(match[i + 1])).append("</content></section>");
            }
            xml.append("<name>Encyclopedia</name><url>http://wiki.dictpad.example/").append(encode(match[0]))
                    .append("</url></BAIKE-DETAILS>");
        } else {
            StringBuilder items = new StringBuilder();
            String needle = words.toLowerCase(Locale.ROOT);
            for (String[] article : ARTICLES) {
                if (!needle.isEmpty() && (article[0].toLowerCase(Locale.ROOT).contains(needle)
                        || article[1].toLowerCase(Locale.ROOT).contains(needle))) {
                    items.append("<item><title>").append(escape(article[0])).append("</title><summary>")
                            .append(escape(article[1])).append("</summary><image></image></item>");
                }
            }
            if (items.length() == 0 && !list) {
                xml.append("<BAIKE-DETAILS></BAIKE-DETAILS>");
            } else {
                xml.append("<BAIKE-SEARCH>").append(items)
                        .append("<name>Encyclopedia</name><url>http://wiki.dictpad.example/search</url></BAIKE-SEARCH>");
            }
        }
        return xml.append("</yodaodict>").toString();
    }

    private static byte[] speak(String word) throws IOException, InterruptedException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "--", word == null ? "" : word)
                    .redirectErrorStream(true).start();
            espeak.getInputStream().readAllBytes();
            if (espeak.waitFor() != 0) {
                throw new IOException("espeak-ng failed");
            }
            return Files.readAllBytes(wav.toPath());
        } finally {
            wav.delete();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
