/*
 * Reads a packed, read-only dictionary from the app's assets, with separate E2C and C2E file sets
 * chosen by the first character of the word. A header file holds one sorted key per index file,
 * and a binary search over those keys picks the file. A linear scan of that index file gives the
 * word's position, and the matching definition file is read record by record up to that position.
 * The asset manager is kept in a static field that each constructor overwrites, so every reader
 * and nested file class uses the manager of the most recently built reader.
 */
package com.youdao.dictpad.local;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalDictReader {

    public static AssetManager ASSET_MANAGER = null;
    
    private static final int QUERY_TYPE_E2C = 0;

    private static final int QUERY_TYPE_C2E = 1;

    /**
     * Index data is read into a buffer of 24 * 1024 = 24576 bytes; entries beyond what fits are
     * never scanned.
     */
    private static final int MAX_LENGTH = 24 * 1024;

    private static final String[] QUERY_TYPE_NAME = { "e2c_",
            "c2e_" };

    private static final String HEAD_FILE = "dict.conf";

    private static final String ENCODING = "utf-8";

    /**
     * A first character at or above 256 selects C2E, and anything lower selects E2C; an empty word
     * throws here.
     */
    private static int getQueryType(String word) {
        return word.charAt(0) >= 256 ? QUERY_TYPE_C2E : QUERY_TYPE_E2C;
    }

    /**
     * Returns the index of the last entry not greater than o, or -1 when o sorts before the first
     * entry, so the entries must be ordered by String.compareTo. With a, f, m and o = h: mid 1 (f
     * < h) sets lo to 1, mid 2 (m > h) sets hi to 2, the loop stops, and since f <= h the result
     * is 1.
     */
    private static int doBinarySearch(String[] candidate, String o) {
        int lo = 0, hi = candidate.length;
        int mid = 0, index = -1;

        while (lo < (hi - 1)) {
            mid = (lo + hi) / 2;
            int result = candidate[mid].compareTo(o);
            if (result == 0) {
                return mid;
            } else if (result < 0) {
                lo = mid;
            } else if (result > 0) {
                hi = mid;
            }
        }

        if (candidate[lo].compareTo(o) > 0) {
            index = -1;
        } else {
            index = lo;
        }
        return index;
    }

    /**
     * Joins the directory prefix, the type name, the file number and the extension; prefix dict/
     * with E2C and 3 gives dict/e2c_3.idx, or dict/e2c_3.def when indexFile is false.
     */
    private static String getFileName(String prefix, int queryType, int num,
            boolean indexFile) {
        StringBuffer buffer = new StringBuffer();
        if (indexFile) {
            buffer.append(prefix).append(QUERY_TYPE_NAME[queryType]).append(
                    num).append(".idx");
        } else {
            buffer.append(prefix).append(QUERY_TYPE_NAME[queryType]).append(
                    num).append(".def");
        }
        return buffer.toString();
    }
 
	public int getWordSize() {
		return conf.wordNumber;
	}

	public int getC2EWordNumber() {
		return conf.c2eWordNumber;
	}

	public int getE2CWordNumber() {
		return conf.e2cWordNumber;
	}

    /**
     * When fs is false, the asset stream is opened at construction and must be released with
     * close. When it is true, input comes from the in-memory data array instead.
     */
    private static class MobileFile {
        /**
         * will be one of following format:<p>
         * filePath/fileName <br>
         * filePath/[e2c|c2e]_[0...n].def <br>
         * filePath/[e2c|c2e]_[0...n].idx <br>
         */
        public MobileFile(String filePath, boolean fs)
                throws IOException {
            this.fs = fs;
            if (!this.fs) {
                is = ASSET_MANAGER.open(filePath);
            }
        }

        public void close() throws IOException {
            if (!fs) {
                is.close();
            }
        }

        /**
         * In stream mode each call wraps the same open stream, so reads through separate wrappers
         * continue from one shared position.
         */
        public DataInput getInput() {
            if (fs) {
                return new DataInputStream(
                        new ByteArrayInputStream(data));
            } else {
                return new DataInputStream(is);
            }
        }

        /**
         * Reads exactly len bytes, throwing at end of input, and decodes them as UTF-8; buffer
         * must hold at least len bytes.
         */
        public static String readAscii(DataInput dataInput, int len,
                byte[] buffer) throws IOException {
            dataInput.readFully(buffer, 0, len);
            return new String(buffer, 0, len, ENCODING);
        }

        /**
         * Parses a fixed-width decimal text field after trimming surrounding whitespace;
         * non-numeric text throws NumberFormatException.
         */
        public static int readInt(DataInput dataInput, int len, byte[] buffer)
                throws IOException {
            String number = readAscii(dataInput, len, buffer);
            return Integer.parseInt(number.trim(), 10);
        }

        public static String readString(DataInput in, byte[] buffer)
                throws IOException {
            int len = in.readByte();
            return readAscii(in, len, buffer);
        }

        protected boolean fs;

        protected InputStream is;

        protected byte[] data = null;
    }

    /**
     * Loaded once per reader and kept as conf. Its two arrays hold one sorted key per index file
     * and are searched to pick the file that may contain a word.
     */
    public static class HeaderFile {
        private String[] c2eIndex;

        private String[] e2cIndex;

        public String dictName;

        public String version;

        public int wordNumber;

        private int e2cWordNumber;

        private int c2eWordNumber;

        public String author;

        public String date;

        public String description;

        public int c2eFileNumber;

        public int e2cFileNumber;

        public HeaderFile(String headFileName) throws IOException {
            InputStream is = ASSET_MANAGER.open(headFileName);
            try {
                DataInput dataInput = new DataInputStream(is);
                read(dataInput);
            } finally {
                is.close();
            }
        }

        /**
         * Reads the header fields in this order: a 24-byte name, a 12-byte version, three 6-byte
         * decimal counts, a 12-byte author, an 8-byte date field, and a 32-byte description. Then
         * come two 4-byte big-endian file counts and the one-byte-length-prefixed keys, with all
         * C2E keys before the E2C ones. The fixed text part is 24+12+18+12+8+32 = 106 bytes.
         */
        private void read(DataInput dataInput) throws IOException {
            byte[] buffer = new byte[256];

            dictName = MobileFile.readAscii(dataInput, 24, buffer);
            version = MobileFile.readAscii(dataInput, 12, buffer);

            wordNumber = MobileFile.readInt(dataInput, 6, buffer);
            e2cWordNumber = MobileFile.readInt(dataInput, 6, buffer);
            c2eWordNumber = MobileFile.readInt(dataInput, 6, buffer);

            author = MobileFile.readAscii(dataInput, 12, buffer);
            date = MobileFile.readAscii(dataInput, 8, buffer);
            description = MobileFile.readAscii(dataInput, 32, buffer);
            c2eFileNumber = dataInput.readInt();
            e2cFileNumber = dataInput.readInt();

            c2eIndex = new String[c2eFileNumber];
            e2cIndex = new String[e2cFileNumber];

            for (int i = 0; i < c2eFileNumber; i++) {
                c2eIndex[i] = MobileFile.readString(dataInput, buffer);
            }

            for (int i = 0; i < e2cFileNumber; i++) {
                e2cIndex[i] = MobileFile.readString(dataInput, buffer);
            }
        }

        /**
         * @param queryType
         *            QUERY_TYPE_C2E or QUERY_TYPE_E2C
         * @param word
         *            the word to query
         * @return should be a number in the range [0...n], or -1 if the word is
         *         before the first word
         */
        public int getIndexNumber(int queryType, String word) {

            int fileNumber = queryType == QUERY_TYPE_E2C ? doBinarySearch(
                    e2cIndex, word) : doBinarySearch(c2eIndex, word);

            return fileNumber;
        }

        /**
         * True only when fileNumber is below the number of index files of that type, which lets a
         * suggestion list run on into the next file only if that file exists.
         */
        public boolean fileExist(int queryType, int fileNumber) {
            boolean found = true;

            if (queryType == QUERY_TYPE_E2C) {
                if (e2cIndex.length <= fileNumber) {
                    found = false;
                }
            } else if (c2eIndex.length <= fileNumber) {
                found = false;
            }

            return found;
        }
    }

    /**
     * Holds one index file: a 4-byte big-endian entry count followed by entries, each one length
     * byte and that many UTF-8 bytes, in file order.
     */
    public static class IndexFile {
        /**
         * Suggestions gathered from one file: the array sized to the requested count, how many
         * slots are filled, and whether the data ran out while more were wanted.
         */
        private static class SuggestResult {
            private String[] suggest;

            private int number;

            private boolean continued;
        }

        private byte[] data;

        private int number;
        
        private int realLength;

        public IndexFile(String prefix, int queryType, int fileNumber)
                throws IOException {
            String fileName = getFileName(prefix, queryType, fileNumber, true);
            data = new byte[MAX_LENGTH];
            InputStream is = ASSET_MANAGER.open(fileName);
            try {
                DataInput dataInput = new DataInputStream(is);
                // DataInputStream adds no buffering of its own, so the raw read that follows
                // starts exactly at the first entry.
                number = dataInput.readInt();
                // realLength is what this single read returned, and it bounds the scans.
                realLength = is.read(data, 0, MAX_LENGTH);            
            } finally {
                is.close();
            }
        }

        /**
         * Decodes the first count entries from the start of the data; used to continue a
         * suggestion list from the previous file.
         */
        public String[] getWords(int count) throws IOException {
            String[] words = new String[count];
            int pointer = 0;

            for (int i = 0; i < count; i++) {
                int len = data[pointer];
                words[i] = new String(data, pointer + 1, len, ENCODING);
                pointer += len + 1;
            }

            return words;
        }

        /**
         * @param word
         *            the word to query
         * @return number between 0 to n, or -1 if not found;
         */
        public int getWordNumber(String word) throws IOException {
            byte[] bytes = word.getBytes(ENCODING);
            int pointer = 0;

            // Stops at the header's count or at the end of the bytes actually read, whichever
            // comes first. The returned position also selects the word's record in the definition
            // file.
            for (int i = 0; i < number && pointer < realLength; i++) {
                int size = data[pointer];
                if (size == bytes.length) {
                    boolean found = true;
                    for (int j = 0; j < size; j++) {
                        if (data[pointer + 1 + j] != bytes[j]) {
                            found = false;
                            break;
                        }
                    }
                    if (found)
                        return i;
                }
                pointer += size + 1;
            }
            return -1;
        }

        /**
         * First finds the earliest entry that starts with the word's bytes, and takes that entry
         * even when it equals the word. From that same position it then keeps following entries
         * only while they are longer than the word and still start with it, up to number of them.
         * For app, number 3 and entries app, apple, apply, bar, the result is app, apple, apply.
         */
        public SuggestResult getSuggest(String word, int number)
                throws IOException {
            byte[] bytes = word.getBytes(ENCODING);
            int firstMatch = -1;

            int pointer = 0;
            for (int i = 0; i < this.number && pointer < realLength; i++) {
                int size = data[pointer];
                if (size >= bytes.length) {
                    boolean found = true;
                    for (int j = 0; j < bytes.length; j++) {
                        if (data[pointer + 1 + j] != bytes[j]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                    	firstMatch = i;
                        break;
                    }
                }
                pointer += size + 1;
            }

            if (firstMatch != -1) {
                String[] suggest = new String[number];
                int i = 0;
                // pointer still points at the first match, because the search loop broke before
                // advancing it.
                while (i < number && pointer < realLength) {
                    int size = data[pointer];
                    if (i != 0) {
                        if (size <= bytes.length) {
                            break;
                        } else {
                            boolean found = true;
                            for (int j = 0; j < bytes.length; j++) {
                                if (data[pointer + j + 1] != bytes[j]) {
                                    found = false;
                                    break;
                                }
                            }
                            if (!found) {
                                break;
                            }
                        }
                    }

                    suggest[i] = new String(data, pointer + 1, size, ENCODING);
                    pointer += size + 1;
                    i++;
                }

                SuggestResult result = new SuggestResult();
                // Set only when the data ran out before number suggestions were collected, since
                // the list may go on in the next index file.
                result.continued = ((pointer >= realLength) && (i < number));
                result.suggest = suggest;
                result.number = i;

                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Definitions are stored as consecutive records, each a 2-byte big-endian length followed by
     * that many UTF-8 bytes, in the same order as the words of the matching index file.
     */
    public static class DefinitionFile extends MobileFile {
        public DefinitionFile(String prefix, int queryType, int fileNumber)
                throws IOException {
            // Reads from the asset stream whenever a manager has been set; only a null manager
            // selects the in-memory mode.
            super(getFileName(prefix, queryType, fileNumber, false),
                    ASSET_MANAGER == null);
        }

        /**
         * Skips the first number records and decodes the next one, so position 2 takes two skips
         * and one read. The word argument is not consulted, and the record must fit the 1024-byte
         * buffer.
         */
        public String getDefinition(String word, int number) throws IOException {
            DataInput dataInput = getInput();
            byte[] buffer = new byte[1024];

            String definition = null;

            for (int i = 0; i <= number; i++) {

                int size = dataInput.readShort();

                if (i == number) {
                    dataInput.readFully(buffer, 0, size);
                    definition = new String(buffer, 0, size, ENCODING);
                } else {
                    dataInput.skipBytes(size);
                }

            }

            return definition;
        }
    }

    private String path;

    private HeaderFile conf;

    public LocalDictReader(AssetManager assetManager, String path)
            throws IOException {
        ASSET_MANAGER = assetManager;
        this.path = path;
        // Adds a trailing slash so file names can be appended directly; for example, dict becomes
        // dict/.
        if (!this.path.endsWith("/")) {
            this.path += "/";
        }
        conf = new HeaderFile(this.path + HEAD_FILE);
    }

    private IndexFile getIndexFile(int queryType, int fileNumber)
            throws IOException {
        return new IndexFile(path, queryType, fileNumber);
    }

    private DefinitionFile getDefinitionFile(int queryType, int fileNumber)
            throws IOException {
        return new DefinitionFile(path, queryType, fileNumber);
    }

    /**
     * Lowercases the token, picks the type and file from the header, finds the word's position in
     * that index file, and then reads that record from the matching definition file. It returns
     * null when no file or no exact entry matches, and the definition stream is closed even if
     * reading fails.
     */
    public String getDefinition(String token) throws IOException {
        String word = token.toLowerCase();
        String definition = null;
        int queryType = getQueryType(word);
        int fileNumber = conf.getIndexNumber(queryType, word);

        if (fileNumber != -1) {
            IndexFile indexFile = getIndexFile(queryType, fileNumber);
            int wordNumber = indexFile.getWordNumber(word);
            if (wordNumber != -1) {
                DefinitionFile definitionFile = getDefinitionFile(queryType, fileNumber);

                try {
                    definition = definitionFile
                            .getDefinition(word, wordNumber);
                } finally {
                    definitionFile.close();
                }
            }
        }
        return definition;
    }

    /**
     * The result always holds at least the lowercased token: when no file or no prefix match is
     * found, it is a one-element array holding just that word.
     */
    public String[] getSuggest(String token, int number) throws IOException {
        String word = token.toLowerCase();

        int queryType = getQueryType(word);
        int fileNumber = conf.getIndexNumber(queryType, word);

        String[] result;

        if (fileNumber == -1) {
            result = new String[] { word };
        } else {

            IndexFile indexFile = getIndexFile(queryType, fileNumber);

            IndexFile.SuggestResult suggest = indexFile.getSuggest(word, number);

            if (suggest == null) {
                result = new String[] { word };
            } else {

                // the matches run past the end of this index file, continue in the next one
                if (suggest.continued
                        && conf.fileExist(queryType, fileNumber + 1)) {
                    // The remaining slots are filled with the first words of the next index file,
                    // taken without a prefix check.
                    indexFile = getIndexFile(queryType, fileNumber + 1);
                    result = indexFile.getWords(number - suggest.number);
                    for (int i = 0; i < result.length; i++) {
                        suggest.suggest[suggest.number + i] = result[i];
                    }
                }

                result = suggest.suggest;

                if (result == null || result.length == 0 || result[0] == null) {
                    result = new String[] { word };
                } else {

                    // If the first suggestion is not the typed word, every entry shifts right one
                    // place, dropping the last, and the word goes first. For app with apple,
                    // apply, appoint, the result is app, apple, apply.
                    if (!result[0].equalsIgnoreCase(word)) {
                        for (int i = result.length - 1; i > 0; i--) {
                            result[i] = result[i - 1];
                        }
                        result[0] = word;
                    }

                }
            }

        }
        return result;
    }
}
