/*
 * Encodes strings and string lists as length-prefixed character streams and decodes them back.
 * Each length or count is written as one char by Writer.write(int), which keeps only the low 16
 * bits. writeLongString uses two chars to carry a 32-bit length. A reader must use the read method
 * that matches the writer, since nothing in the stream marks which form was written.
 */
package com.youdao.dictpad.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * 描述流输入输出工具类.
 *
 */
public final class StringIO {
	
    /** 
     * write a string, and the string length(1 char) is prepended. 
     * @param w the writer 
     * @param s the string
     */
    public static void writeString(Writer w, String s) throws IOException {
    	if(TextUtils.isEmpty(s))
   		{
    		// Null and empty both write a zero length, so readString returns either one as an
    		// empty string.
    		w.write(0);
    		return;
   		}
    	char[] tmp = s.toCharArray();
    	int len = tmp.length;
    	// Only the low 16 bits are kept, so a 70000-char string gets the header 4464 and
    	// readString takes only 4464 chars.
    	w.write(len); 
    	w.write(s);
    } 
    
    /** 
     * write a string, and the string length(2 char) is prepended.
     * @param w the writer 
     * @param s the string
     */
    public static void writeLongString(Writer w, String s) throws IOException {
    	if(s == null || s.length() == 0)
    	{
    		w.write(0);
    		w.write(0);
    		return;
    	}
    	char[] bs = s.toCharArray();
    	int len = bs.length;
    	// A length of 70000 is written as the chars 1 and 4464, high half first; readLongString
    	// rebuilds it as 1<<16 plus 4464.
    	w.write(len>>16);
    	w.write(len);
    	w.write(s);
    }
    
    /** 
     * write multi strings to the writer, the count(1 char) is prepended.
     * @param w the writer
     * @param ss the strings
     */
    public static void writeStrings(Writer w, List<String> ss) throws IOException {    	
    	int n=ss.size();
    	// The count is also a single char, so more than 65535 entries wrap in the same way that
    	// lengths do.
    	w.write(n);
    	for(int i=0; i<n; ++i)
    	{
    		writeString(w, ss.get(i));
    	}
    }
    
    public static String writeStrings(List<String> ss) throws IOException 
    {
    	Writer w = new StringWriter();
    	writeStrings(w, ss);
    	return w.toString();
    }
    
    /** read int from the reader.
     * @param r the reader
     * @return the int value
    */
    public static int readInt(Reader r) {
    	// Returns 0 on IOException and -1 at end of stream; readStrings reads no strings in either
    	// case.
    	int c = 0;
		try {
			c = r.read();
		} catch (IOException ex) {}
		return c;
    }
    
    /** 
     * read a string, whose length(1 char) is prepended, from the reader.
     * @param r the reader
     * @return the string
     */
    public static String readString(Reader r) throws IOException{
    	int len = r.read();
    	if(len < 0)
    		throw new IOException();
    	// A zero length returns without reading further, so an empty string takes exactly one char
    	// in the stream.
    	if(len == 0)
    		return "";
    	char[] bs = new char[len];
    	readFully(r, bs);
    	return new String(bs);
    }

    /** Reads until bs is full, as a reader may return fewer chars in one call. */
    private static void readFully(Reader r, char[] bs) throws IOException {
    	for(int n = 0; n < bs.length; ) {
    		int got = r.read(bs, n, bs.length - n);
    		if(got < 0)
    			throw new IOException();
    		n += got;
    	}
    }
    
    public static String readStringNoException(Reader r) {
    	try {
			return readString(r);
		} catch (IOException ex) {}
		return null;
    }
     
    /** 
     * read a string, whose length(2 char) is prepended, from the reader.
     * @param r the reader 
     * @return the string, null on error
     */
    public static String readLongString(Reader r) {
    	try {
    		int len = r.read();
			len <<= 16;
			len += r.read();
	    	// Two cases both return null here, unlike readString: a zero length, written for null
	    	// or empty, and end of stream, where read gives -1 and the sum turns negative.
	    	if(len <= 0)
	    		return null;
	    	char[] bs = new char[len];
	    	readFully(r, bs);
	    	return new String(bs);
		} catch (IOException ex) {}
		return null;
    }
    
    /**
     * read multi strings from the reader.
     * @param r the reader
     * @param ss the strings
     */
    public static void readStrings(Reader r, List<String> ss) throws IOException {
    	final int count = readInt(r);
    	for(int i=0; i<count; ++i)
    	{
    		// A failure partway through throws and leaves the strings read so far in ss.
    		ss.add(readString(r));
    	}
    }
    
    public static void readStringNoException(Reader r, List<String> ss) {
    	try {
    		// Strings read before a failure stay in ss; the error is only printed.
    		readStrings(r, ss);
    	} catch (IOException ex) {ex.printStackTrace();}
    }
    
    public static void readStrings(String r, List<String> ss) throws IOException {
    	StringReader sr = new StringReader(r);
    	readStrings(sr, ss);
    	sr.close();
    }
    
    public static void readStringNoException(String r, List<String> ss) {
    	try {
    		readStrings(r, ss);
    	} catch (IOException ex) {ex.printStackTrace();}
    }
}
