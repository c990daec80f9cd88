/*
 * Serves dictionary lookups to other apps through a read-only content provider. A query on the
 * words URI treats the selection string as the word to look up and asks a newly built
 * LocalDictHandler for its raw definition. It returns a cursor with zero or one row of word and
 * definition. Insert, update and delete change nothing and return 0 or null.
 */
package com.youdao.dictpad.local;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.youdao.dictpad.conf.Conf;

public class DictContentProvider extends ContentProvider{
    public static final String AUTHORITY = "com.youdao.provider.dict";

    public static final String WORD = "word";
    public static final String DEFINITION = "definition";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.youdao.dict_word";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.youdao.dict_word";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/words");
    
    private static final int WORDS = 1;
    
    private static final UriMatcher uriMatcher ;

    private static final String TAG = "DictContentProvider";
    
    private static final String[] WORD_PROJECTION = {
        WORD, DEFINITION};
    
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "words", WORDS);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case WORDS:
            return CONTENT_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        // The columns are always word and definition, whatever projection the caller passes;
        // selectionArgs and sortOrder are not read either.
        MatrixCursor cursor = new MatrixCursor(WORD_PROJECTION);
       
        switch(uriMatcher.match(uri)){
        case WORDS:
            // do query only based on selection
            LocalDictHandler ldhandler = new LocalDictHandler(getContext().getAssets(), Conf.MAX_SUGGEST_NUMBER, Conf.LOCAL_DICT_DEFAULT_DIR);
            
            // The selection is the word itself, not an SQL clause. Because a handler is built per
            // query, the dictionary header is opened again on every call. A null definition, from
            // an unknown word or any swallowed read failure, leaves the cursor empty instead of
            // throwing.
            String definition = ldhandler.getRawDefinition(selection);
            Log.d(TAG, "selection:" + selection);
            Log.d(TAG, "definition:" + definition);
            if(definition != null){
                cursor.addRow(new String[]{selection, definition});
                Log.d(TAG, "selection:" + selection);
                Log.d(TAG, "definition:" + definition);
            }
            return cursor;
        default:
            Log.d(TAG, "error uri");
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

}
