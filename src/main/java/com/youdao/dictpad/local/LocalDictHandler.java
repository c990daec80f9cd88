/*
 * Wraps a LocalDictReader so callers get nulls instead of exceptions, and turns raw definition
 * strings into dictionary entities. The reader is created lazily on the first query from the
 * stored asset manager and directory. changeDict discards it, so the next query reopens the header
 * under the new directory. queryWord splits a definition into phonetic, translation and synonym
 * items, while queryWordForPlayer builds a similar entity from a cursor row.
 */
package com.youdao.dictpad.local;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.utils.Util;

import java.io.IOException;

public class LocalDictHandler {
    private static final String TAG = "LocalDictHandler";
    
    private static final char SYNONYM_TOKEN = '*';
    
    /**
     * A two-character Java string, a backslash followed by the letter n, not a newline;
     * definitions are split on that literal pair.
     */
    private static final String ITEM_SEPARATOR = "\\n";
    
    private AssetManager manager;
    
    private LocalDictReader dictReader = null;
    
    private int suggestNumber;
    
    private String dictDir;


    private static final char PHONETIC_SEPARATOR = '/';
    
    public LocalDictHandler(AssetManager manager, int suggestNumber, String dictDir){
        this.manager = manager;
        this.suggestNumber = suggestNumber;
        this.dictDir = dictDir;
    }
    
    public void setSuggestNumber(int number){
        suggestNumber = number;
    }
    
    public void changeDict(String newDictDir){
        dictReader = null;
        this.dictDir = newDictDir;
    }
    
    /**
     * Reuses the current reader when one exists; if opening the header throws, dictReader stays
     * null, so the next call tries again.
     */
    public void tryToCreateDict() throws IOException{
        if(dictReader == null){
            dictReader = new LocalDictReader(manager, dictDir);
        }
    }
    
    /**
     * Any exception, such as a dictionary that cannot be opened or an empty text, is swallowed and
     * leaves the result null; getRawDefinition behaves the same way.
     */
    public String[] querySuggest(String text){
        String[] words = null;
        
        try{
            tryToCreateDict();
            words = dictReader.getSuggest(text, suggestNumber);
        }catch(Exception e){
        }
        
        return words;
    }
    
    public String getRawDefinition(String text){
        String definition = null;
        
        try{
            tryToCreateDict();
            definition = dictReader.getDefinition(text);
        }catch(Exception e){
        }
        
        return definition;
    }

    /**
     * Reads the cursor's current row, which must already be positioned and have phonetic, detail
     * and word columns; with fewer than three columns it returns null. The detail text is split on
     * a space, a vertical bar and a space, so "a | b" gives the translations a and b.
     */
    public YDDictEntities.YDLocalDictEntity queryWordForPlayer(Cursor cursor){
    	YDDictEntities.YDLocalDictEntity word_item = null;
    	if(cursor != null && cursor.getColumnCount() >= 3 ){
    		String phonetic = cursor.getString(cursor.getColumnIndex("phonetic"));
    		String detail = cursor.getString(cursor.getColumnIndex("detail"));
    		String word = cursor.getString(cursor.getColumnIndex("word"));
    		word_item = new YDDictEntities.YDLocalDictEntity();
    		word_item.word = word;
    		word_item.phonetic = phonetic;
    		
    		String[] translations_str = detail.split(" \\u007C ");
    		for(int i = 0 ; i < translations_str.length; i++){
    			word_item.translations.add(translations_str[i]);
    		}
    		
    	}
		return word_item;
    }
    
    public YDDictEntities.YDLocalDictEntity queryWord(String text){

        YDDictEntities.YDLocalDictEntity dictItem = null;
        
        // For any language other than English the local dictionary is not read, and only the word is
        // filled in.
        if(DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID ){
            dictItem = new YDDictEntities.YDLocalDictEntity();
            dictItem.word = text;
            return dictItem;
        }
        
        try{
            tryToCreateDict();
            
            // Only surrounding whitespace is removed here; the reader also lowercases its lookup
            // key, while the entity keeps the trimmed text in its original case.
            text = text.trim();
            
            dictItem = new YDDictEntities.YDLocalDictEntity();
        
            dictItem.word = text; //this should be input text
            
            String definition = dictReader.getDefinition(text);
            
            if(definition != null && definition.length() > 0){
                boolean parsingSynonym = false;
                // Walks the definition one item at a time. An item longer than two characters that
                // is wrapped in slashes becomes the phonetic, and a lone asterisk sends every
                // later item to synonyms. Anything else is a translation. For example, the items
                // /ab/, n. one, *, two give a phonetic formatted from ab, the translation n. one
                // and the synonym two.
                while(definition.length() > 0){
                    int index= definition.indexOf(ITEM_SEPARATOR);
                    if(index == -1){
                        index = definition.length();
                    }
                    String item = definition.substring(0, index);
                    if(item.length() > 0){
                        if(item.length() > 2 && item.charAt(0) == PHONETIC_SEPARATOR && item.charAt(item.length()-1) == PHONETIC_SEPARATOR){
                            dictItem.phonetic = Util.formatPhonetic(item.substring(1, item.length()-1));
                        }else if(item.length() == 1 && item.charAt(0) == SYNONYM_TOKEN){
                            parsingSynonym = true;
                        }else{
                            if(parsingSynonym){
                                dictItem.synonyms.add(item);
                            }else{
                                dictItem.translations.add(item);
                            }
                        }
                            
                    }
                    // Steps past the separator only when one was found; after the last item the
                    // remainder becomes empty and the loop ends.
                    if(index < definition.length()){
                        index += ITEM_SEPARATOR.length();
                    }
                    definition = definition.substring(index);
                }
            }
            if(dictItem.translations.size() > 0){
                Log.d(TAG, "LocalDictHandler get the entity");
            }
        }catch(Exception e){
            // Any failure, such as null text or a dictionary that cannot be opened, discards the
            // partly filled entity and returns null.
            dictItem = null;
            Log.d(TAG, "LocalDictHandler returned null");
        }
        
        return dictItem;
        
    }
}
