/*
 * Pulls the source text and its translation out of a response document into the public interpret
 * entity. The state turns to READ_BASE_INFO when a response element opens. From then on, closing
 * input and translation elements copy the trimmed text from the inherited buffer into interpret.
 */
package com.youdao.dictpad.parser;

import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.utils.BaseXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TranslationXmlHandler extends BaseXmlHandler {

	private static final int READ_NONE = 0;
	private static final int READ_BASE_INFO = 1;

	private static final String BASE_INFO_TOKEN = "response";
	private static final String INPUT_TOKEN = "input";
	private static final String OUTPUT_TOKEN = "translation";
	
	private int state = READ_NONE;
	
	public void startDocument() throws SAXException {
		// Only the state is reset; interpret is created once per handler, so reusing the handler
		// for a second document overwrites fields that reappear and keeps the rest.
		state = READ_NONE;
		super.startDocument();
	}
	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		switch (state) {
		case READ_BASE_INFO:
			if (localName.equals(INPUT_TOKEN)) {
				interpret.input = trimBuffer(buffer);
			} else if (localName.equals(OUTPUT_TOKEN)) {
				interpret.output = trimBuffer(buffer);
			} else if (localName.equals(BASE_INFO_TOKEN)) {
				state = READ_BASE_INFO;
			}
			break;
		}

		super.endElement(uri, localName, name);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		switch (state) {
		case READ_NONE:
			if (localName.equals(BASE_INFO_TOKEN)) {
				state = READ_BASE_INFO;
			}
			break;
		}

		super.startElement(uri, localName, name, attributes);
	}

	public YDDictEntities.YDWebTranslationEntity interpret = new YDDictEntities.YDWebTranslationEntity();
}
