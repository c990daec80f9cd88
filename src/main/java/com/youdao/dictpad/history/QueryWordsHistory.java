/*
 * Provides the single word query history, whose list is kept in Conf.HISTORY_WORD_FILE and whose
 * cache files go under Conf.ROOT_DIR plus "yd_word_historys". It differs from the wiki history by
 * keying cache files on both the word and the current language. The base class reaches every cache
 * path through getBufferFileName, so this override applies alike to writing, reading and evicting
 * buffers.
 */
package com.youdao.dictpad.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.preferences.DictPreferences;

public class QueryWordsHistory extends QueryBaseHistory {
    private static final String TAG = "QueryWordsHistory";
    
    private static final String bufferDirectory = Conf.ROOT_DIR + "yd_word_historys";
    
    /**
     * Built when the class loads, which also creates the cache directory.
     */
    private static QueryWordsHistory instance = new QueryWordsHistory(Conf.MAX_HISTORY_NUMBER, bufferDirectory);
    
    public static QueryWordsHistory getInstance() {
      return instance;
    }
    
    private QueryWordsHistory(int maxHistoryNumber, String rootDirectory) {
        super(maxHistoryNumber, rootDirectory);
    }

    public void loadHistory(Context ctx) {
        super.loadHistory(ctx, Conf.HISTORY_WORD_FILE);
    }
    
    public void saveHistory(Context ctx) {
        super.saveHistory(ctx, Conf.HISTORY_WORD_FILE);
    }
    
    public void showHistoryDialog(final Context ctx, final HistoryPickCallback callback) {
        new AlertDialog.Builder(ctx)
        .setTitle(R.string.word_history)
        .setItems(this.getAllHistory(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index matches the history position because the rows come from
                // getAllHistory in list order.
                String data = getHistoryItem(which);
                callback.pickHistory(data);
            }
        })
        .setNeutralButton(R.string.clear_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same as the wiki dialog but with action history_word_clear; cache files are left
                // in place.
                history.clear();
                position = -1;
                
                Intent intent = new Intent();
                intent.putExtra("history", 0);
                intent.setAction("history_word_clear");
                ctx.sendBroadcast(intent);
            }
        }).show();
    }
    
    @Override
    protected String getBufferFileName(String history) {
      StringBuffer filename = new StringBuffer();
      // Appending the language from DictPreferences gives the same word a separate cache per
      // language; a file is found only while the language matches the one in effect when it was
      // written, including at eviction.
      String name = toFileName(history + DictPreferences.getInstance().getLanguage());
        
      filename.append(bufferCache.getAbsolutePath())
              .append("/").append(name)
              .append(bufferSuffix);
      
      return filename.toString();
    }
    
    /**
     * Same escaping as the base class; string concatenation never yields null here, so no null
     * check is needed. Example: "a/b" with the language appended becomes "a%2Fb" followed by the
     * escaped language.
     */
    private static String toFileName(String name) {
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
