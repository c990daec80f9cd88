/*
 * Groups the data types for dictionary lookups. Constants name the local dictionary content
 * provider's authority, MIME types, columns and URIs. Plain holder classes carry local dictionary,
 * web dictionary, web translation and wiki results. The holders expose public fields, and their
 * list fields start out non-null, so callers can append to them without checks. YDLocalDictEntity
 * is the only holder with behavior: through StringIO it turns the serialized strings used for
 * storage into lists and back.
 */
package com.youdao.dictpad.entities;

import android.net.Uri;
import android.provider.BaseColumns;

import com.youdao.dictpad.utils.StringIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public final class YDDictEntities {
    public static final class YDLocalDict implements BaseColumns {
        /**
         * The suggest and query URIs below are built from this authority, so changing it moves
         * both.
         */
        public static final String AUTHORITY = "com.youdao.provider.LocalDict";
        
        public static final String CONTENT_TYPE = 
            "vnd.android.cursor.dir/vnd.youdao.localdict";
        public static final String CONTENT_TYPE_ITEMS = 
            "vnd.android.cursor.dir/vnd.youdao.localdict";
        public static final String CONTENT_TYPE_ITEM = 
            "vnd.android.cursor.item/vnd.youdao.localdict";

        /**
         * Column names for rows of the local dictionary provider.
         */
        public static final String WORD = "word";
        public static final String EXPLATION = "explation";
        public static final String PHONETIC = "phonetic";
        public static final String SYNONYM = "synonym";
        
        /**
         * Both URIs share the content scheme and authority and differ only in their last path
         * segment.
         */
        public static final Uri SUGGEST_URI = Uri.parse("content://" + AUTHORITY + "/suggest");
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/query");
    }
    
    public static final class YDWebTranslation implements BaseColumns {
        public static final String TYPE = "type";
        public static final String SPEECH = "speech";
    }
    
    /**
     * Holds one local dictionary entry with translations and synonyms kept as lists rather than as
     * their stored string form.
     */
    public static class YDLocalDictEntity {
        public String word = null;
        public String phonetic = null;
        public ArrayList<String> translations = new ArrayList<String>();
        public ArrayList<String> synonyms = new ArrayList<String>(1);
        
        /**
         * Parses the translations and synonyms strings with StringIO.readStringNoException into
         * the entity's lists; word and phonetic are copied as given.
         */
        public static YDLocalDictEntity create(String word, String phonetic,
                String translations, String synonums) {
            YDLocalDictEntity ret = new YDLocalDictEntity();
            ret.word = word;
            ret.phonetic = phonetic;
            
            StringIO.readStringNoException(translations, ret.translations);
            StringIO.readStringNoException(synonums, ret.synonyms);
            return ret;
        }
        
        /**
         * Serializes the list back into one string with StringIO.writeStrings; on IOException the
         * result is null.
         */
        public String getTranslations() {
            String ret = null;
            try {
                ret = StringIO.writeStrings(this.translations);
            } catch (IOException e) {//do nothing;
            }
            
            return ret;
        }
        
        /**
         * Same conversion as getTranslations, applied to the synonym list, with null returned on
         * IOException.
         */
        public String getSynonyms() {
            String ret = null;
            try {
                ret = StringIO.writeStrings(this.synonyms);
            } catch (IOException e) {//do nothing;
            }
            
            return ret;
        }
        
        /**
         * word is not checked, so an entity with only a word set counts as empty.
         */
        public boolean isEmpty() {
            return phonetic == null
                   && translations.size() == 0
                   && synonyms.size() == 0;
        }
    }
    
    public static class YDWebDictEntity {
        public boolean isFullVersion = true;
        public String input;
        public String result;
    }
    
    public static class YDWebTranslationEntity {
        public String input = null;
        public String output = null;
    }
    
    /**
     * Nesting for web dictionary results: YDWebDictWordTrans holds YDWebDictWordTran entries, each
     * with translation items and examples, and each example holds a description and lists of
     * YDWebSimpleDictTranItem.
     */
    public static class YDWebDictWordTrans {
        public String pos = null;
        public String field = null;
        public LinkedList<YDWebDictWordTran> trans = new LinkedList<YDWebDictWordTran>();
    }
    
    public static class YDWebDictWordTran {
        public LinkedList<YDWebSimpleDictTranItem> translation = new LinkedList<YDWebSimpleDictTranItem>();
        public LinkedList<YDWebDictWordTranExam> exams = new LinkedList<YDWebDictWordTranExam>();
    }
    
    public static class YDWebDictWordTranExam {
        public YDWebSimpleDictTranItem desc = new YDWebSimpleDictTranItem();
        public LinkedList<YDWebSimpleDictTranItem> source = new LinkedList<YDWebSimpleDictTranItem>();
        public LinkedList<YDWebSimpleDictTranItem> explaination = new LinkedList<YDWebSimpleDictTranItem>();
    }
    
    public static class YDWebSimpleDictTranItem {
        /**
         * Values for the type field; new items start as NORMAL_ITEM.
         */
        public static final int NORMAL_ITEM = 1;
        public static final int UP_ITEM = 2;
        public static final int HIGHLIGHT_ITEM = 3;
        public static final int LINK_ITEM = 4;
        public static final int IMAGE_ITEM = 5;
        public int type = NORMAL_ITEM;
        public String subValue = null;
        public String value = null;
        
        /**
         * Leaves value null, the same as the field's default.
         */
        public YDWebSimpleDictTranItem() {
            value = null;
        }
        
        public YDWebSimpleDictTranItem(String val) {
            value = val;
        }
    }
    
    /**
     * One wiki article result, with its head section followed by titled sections in list order.
     */
    public static class YDWikiEntity {
        public String input = null;
        public LinkedList<String> typos = new LinkedList<String>();
        public String title = null;
        public String name = null;
        public String logo = null;
        public String url = null;
        public String copyright = null;
        public String editUrl = null;
        public String headSection = null;
        public LinkedList<YDWikiSection> sections = new LinkedList<YDWikiSection>();
    }
    
    public static class YDWikiSection {
        public String subTitle = null;
        public String content = null;
    }
    
    public static class YDWikiItemList {
        public LinkedList<YDWikiItem> items = new LinkedList<YDWikiItem>();
        public String name = null;
        public String url = null;
        public String copyright = null;
    }
    
    public static class YDWikiItem {
        public String key = null;
        public String summary = null;
        public String image = null;
    }
    
    /**
     * Adds the query input and typo list to the item list fields inherited from YDWikiItemList.
     */
    public static class YDWikiListEntity extends YDWikiItemList {
        public String input = null;
        public LinkedList<String> typos = new LinkedList<String>();
    }
    
}
