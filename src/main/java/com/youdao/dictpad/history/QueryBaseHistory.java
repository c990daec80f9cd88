/*
 * Keeps a most-recent-first list of query strings, capped at a maximum size, with a cursor for
 * stepping back and forth. An optional text buffer for each entry is stored as a file in a cache
 * directory. New entries go through addHistoryAndBuffer, which moves or inserts them at the front,
 * evicts the oldest entry and its file when the list is full, and writes the buffer through
 * addHistoryBuffer. Every cache file path comes from getBufferFileName, which subclasses may
 * override. The list itself is persisted separately through StringIO by loadHistory and
 * saveHistory.
 */
package com.youdao.dictpad.history;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.dictpad.utils.StringIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;

public class QueryBaseHistory {
    private static final String TAG = "QueryBaseHistory";
    
    public interface HistoryPickCallback {
        void pickHistory(String data);
    }
    
    /**
     * Index 0 is the newest entry; package access lets subclass dialogs clear it directly.
     */
    LinkedList<String> history = new LinkedList<String>();

    /**
     * Cursor into history; -1 means nothing is selected, which is the state whenever the list is
     * empty.
     */
    int position;

    private int maxHistoryNumber;
    
    protected static final String bufferSuffix = ".cache";
    
    protected File bufferCache;
    
    protected QueryBaseHistory(int maxHistoryNumber, String rootDirectory) {
        this.maxHistoryNumber = maxHistoryNumber;
        position = -1;
        
        initializeHistoryDir(rootDirectory);
    }
    
    /**
     * Creates the directory with its parents; calling it again re-points all later cache reads,
     * writes and deletions to the new directory.
     */
    public void initializeHistoryDir(String dir) {
        bufferCache = new File(dir);
        bufferCache.mkdirs();
    }

    /**
     *  load history query words
     */
    public void loadHistory(Reader in) throws IOException {
        // Replaces, rather than merges with, the current entries, and selects the newest one.
        history.clear();
        StringIO.readStrings(in, history);
        if (history.isEmpty()) {
            position = -1;
        } else {
            position = 0;
        }
    }
    
    /**
     * Reads from the app's private file storage; a missing file is only logged and leaves the list
     * as it was.
     */
    public void loadHistory(Context ctx, String filename) {
        try {
            Reader in = new InputStreamReader(ctx.openFileInput(filename));
            try {
                loadHistory(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, "File not found!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "Can't read history");
        }
    }
    
    /**
     * save history query words
     *
     */
    public void saveHistory(Writer out) throws IOException {
        // Flushes but does not close the writer; closing is left to the caller.
        StringIO.writeStrings(out, history);
        out.flush();
    }
    
    public void saveHistory(Context ctx, String filename) {
        OutputStreamWriter out;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name.
            out = new OutputStreamWriter(ctx.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                this.saveHistory(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "Can't save history");
        }
    }

    public void addQueryToHistory(String word) {
        addHistory(word);
    }
    
    public void clear() {
        this.history.clear();
        position = -1;
        
        // Deletes every file in the cache directory, not only those of current entries; listFiles
        // gives null when the directory is missing or unreadable.
        File[] files = bufferCache.listFiles();
        if (files != null) {
            for (int i=0; i<files.length; i++) {
                files[i].delete();
            }
        }
    }
    
    public boolean isEmpty() {
        return this.history.isEmpty();
    }
    
    /**
     * Moving previous goes toward older entries at higher indexes; with an empty list, position -1
     * is not below size-1 = -1, so this is false.
     */
    public boolean enableMovePrevious() {
        return position < history.size() - 1;
    }

    public boolean enableMoveNext() {
        return position > 0;
    }

    /**
     * Example: for [c, b, a] at position 0, movePrevious returns b and leaves position 1; moveNext
     * then returns c.
     */
    public String movePrevious() {
        String ret = null;
        if (!enableMovePrevious()) {
            ret = null;
        } else {
            ++position;
            ret = history.get(position);
        }
        return ret;
    }

    public String moveNext() {
        String ret = null;
        if (!enableMoveNext()) {
            ret = null;
        } else {
            --position;
            ret = history.get(position);
        }
        return ret;
    }

    /**
     * add query to History. insert the first, if already exists, move the exists to 
     * first position; also set current position to 0
     */
    public void addHistoryAndBuffer(String text, String buffer) {
        // Empty text and text equal to the selected entry are ignored entirely, so in that case
        // the buffer is not rewritten either.
        if (!(TextUtils.isEmpty(text) || isEqualWithCurrent(text))) {
            int ival = history.indexOf(text);
            // An existing entry is removed so it can be reinserted at the front without a
            // duplicate; eviction happens only for new text when the list is exactly at the limit.
            if (ival > -1) {
                history.remove(ival);
            } else if (history.size() == maxHistoryNumber) {
                String removed = history.removeLast();
                // The evicted entry's cache file is found by the same name mapping that wrote it.
                final String filename = getBufferFileName(removed);
                File filepath = new File(filename);
                filepath.delete(); //remove last item's buffer
            }
    
            // After any accepted add the cursor points at the new front entry.
            position = 0;
            history.add(position, text);
    
            addHistoryBuffer(text, buffer);
        }
    }
    
    public void addHistory(String text) {
        addHistoryAndBuffer(text, null);
    }
    
    /**
     * A null buffer writes nothing, so a cache file from an earlier add of the same text stays in
     * place; write errors are printed and swallowed.
     */
    public void addHistoryBuffer(String history, String buffer) {
        if (buffer != null) {
            String filename = getBufferFileName(history);
            
            try {
                FileOutputStream out = new FileOutputStream(filename);
                OutputStreamWriter writer = new OutputStreamWriter(out);
                try {
                    StringIO.writeString(writer, buffer);
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public String getHistoryItem(int position) {
        // Out-of-range indexes give an empty string instead of throwing.
        return position < 0 || position >= history.size() ? "" : history.get(position);
    }
    
    public String getHistoryBuffer(String history) {
        // Stays null when the file is missing or reading fails.
        String ret = null;
        String filename = getBufferFileName(history);
        File file = new File(filename);
        
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                
                InputStreamReader reader = new InputStreamReader(in);
                try {
                    // The first character read is used only as the StringBuffer's initial capacity
                    // and is not part of the returned text; the rest is read in 1024-char chunks
                    // until end of stream.
                    int chatlen = reader.read();
                    char[] buf = new char[1024];
                    int len = 0;
                    
                    StringBuffer sbuffer = new StringBuffer(chatlen);
                    while ((len = reader.read(buf)) >= 0) {
                        sbuffer.append(buf, 0, len);
                    }
                    
                    ret = sbuffer.toString();
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {}      
        }

        return ret;
    }
    
    public CharSequence[] getAllHistory() {
        // Returns a snapshot array, whereas getHistory hands out the live list this object keeps
        // changing.
        return history.toArray(new CharSequence[] {});
    }
    
    public LinkedList<String> getHistory() {
      return history;
    }
    
    private boolean isEqualWithCurrent(String word) {
        boolean ret = false;
        
        // Returns false when nothing is selected.
        if (!isEmpty() && position >= 0 && position <= history.size() - 1) {
            ret = history.get(position).equals(word);
        }
        
        return ret;
    }
    
    /**
     * Builds the path as cache directory, slash, escaped text, then ".cache".
     */
    protected String getBufferFileName(String history) {
        StringBuffer filename = new StringBuffer();
      String name = toFileName(history);        
        filename.append(bufferCache.getAbsolutePath())
                .append("/").append(name)
                .append(bufferSuffix);
        
        return filename.toString();
    }
    
    /**
     * Escapes '%', '/', '\\' and NUL as % plus two uppercase hex digits. Escaping '%' itself keeps
     * distinct texts from sharing a name. Example: '/' is 0x2F, 0x100|0x2F is 0x12F, hex "12f",
     * substring(1) gives "2f", so "a/b" becomes "a%2Fb".
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' || c == '/' || c == '\\' || c == '\0') {
                sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
