/*
 * Provides the single wiki query history, whose list is kept in Conf.HISTORY_WIKI_FILE and whose
 * cache files go under Conf.ROOT_DIR plus "yd_wiki_historys". showHistoryDialog lists the entries,
 * reports a chosen one through the callback and offers a clear action.
 */
package com.youdao.dictpad.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Conf;

public class QueryWikiHistory extends QueryBaseHistory {
    private static final String TAG = "QueryWikiHistory";

    private static final String bufferDirectory = Conf.ROOT_DIR + "yd_wiki_historys";
  
    /**
     * Built when the class loads, which also creates the cache directory.
     */
    private static QueryWikiHistory instance = new QueryWikiHistory(Conf.MAX_HISTORY_NUMBER, bufferDirectory);
    
    public static QueryWikiHistory getInstance() {
        return instance;
    }
    
    private QueryWikiHistory(int maxHistoryNumber, String rootDirectory) {
        super(maxHistoryNumber, rootDirectory);
    }

    public void loadHistory(Context ctx) {
        super.loadHistory(ctx, Conf.HISTORY_WIKI_FILE);
    }
    
    public void saveHistory(Context ctx) {
        super.saveHistory(ctx, Conf.HISTORY_WIKI_FILE);
    }
    
    public void showHistoryDialog(final Context ctx, final HistoryPickCallback callback) {
        new AlertDialog.Builder(ctx)
        .setTitle(R.string.word_history)
        .setItems(this.getAllHistory(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rows come from getAllHistory in list order, so the row index maps to the
                // same history position.
                String data = getHistoryItem(which);
                callback.pickHistory(data);
            }
        })
        .setNeutralButton(R.string.clear_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears only the list and cursor, so unlike clear() the cache files stay on disk;
                // listeners learn of it through a broadcast with action history_wiki_clear.
                history.clear();
                position = -1;
                
                Intent intent = new Intent();
                intent.putExtra("history", 0);
                intent.setAction("history_wiki_clear");
                ctx.sendBroadcast(intent);
            }
        }).show();
    }
}
