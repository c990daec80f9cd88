/*
 * Collects SAX character data into one protected buffer that subclasses read when an element
 * closes. The parser calls the callbacks in document order, and each reset keeps one element's
 * text out of the next.
 */
package com.youdao.dictpad.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler: buffer collects the text of the element being read. It is emptied when an
 * element starts and after it ends, so trimBuffer(buffer) in endElement gives that element's own
 * text.
 */
public class BaseXmlHandler extends DefaultHandler {

	protected StringBuffer buffer = new StringBuffer();

	public void startDocument() throws SAXException {
		buffer.setLength(0);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may split one text node over several calls, so chunks are appended.
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// A subclass must read buffer before calling super.endElement, because this empties it.
		buffer.setLength(0);
	}

	public void endDocument() throws SAXException {
		buffer.setLength(0);
	}

	protected String trimBuffer(StringBuffer text) {
		return text.toString().trim();
	}
}
