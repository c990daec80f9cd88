/*
 * Parses a yodaodict response carrying a BAIKE-SEARCH block into the public entity, a
 * YDWikiListEntity created once with the handler. readingState goes from the root into the block
 * and into each item, and back out on the matching end tags. Input and typos are read at root
 * level, url and name inside the block, and title, summary and image inside each item.
 */
package com.youdao.dictpad.parser;

import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.utils.BaseXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WikiListHandler extends BaseXmlHandler {

	private static final int READ_NONE = 0;
	private static final int READ_BASE_INFO = 1;
	private static final int READ_WIKI = 2;
	private static final int READ_WIKI_ITEM = 3;

	private static final String BASE_INFO_TOKEN = "yodaodict";
	private static final String INPUT_WORD_TOKEN = "input";
	private static final String SOURCE_URL_TOKEN = "url";
	private static final String SOURCE_NAME_TOKEN = "name";
	private static final String WIKI_ITEM_TOKEN = "item";
	private static final String WIKI_ITEM_KEY_TOKEN = "title";
	private static final String WIKI_ITEM_SUMMARY_TOKEN = "summary";
	private static final String WIKI_ITEM_IMAGE_TOKEN = "image";
	private static final String WIKI_TOKEN = "BAIKE-SEARCH";
	private static final String TYPO_ITEM_TOKEN = "typo";

	private int readingState = READ_NONE;
	public YDDictEntities.YDWikiListEntity entity = new YDDictEntities.YDWikiListEntity();

	public void startDocument() throws SAXException {
		// entity is not recreated, so parsing a second document with the same handler appends to
		// its items and typos.
		readingState = READ_NONE;
		buffer.setLength(0);
		super.startDocument();
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		switch (readingState) {
		case READ_NONE:
			if (localName.equals(BASE_INFO_TOKEN)) {
				readingState = READ_BASE_INFO;
			}
			break;
		case READ_BASE_INFO:
			if (localName.equals(WIKI_TOKEN)) {
				readingState = READ_WIKI;
			}
			break;
		case READ_WIKI:
			if (localName.equals(WIKI_ITEM_TOKEN)) {
				readingState = READ_WIKI_ITEM;
				// Appending here lets endElement fill fields through getLast; a title, summary or
				// image that closes outside an item is not stored in any item.
				entity.items.add(new YDDictEntities.YDWikiItem());
			}
			break;
		}

		super.startElement(uri, localName, name, attributes);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		switch (readingState) {
		case READ_BASE_INFO:
			if (localName.equals(BASE_INFO_TOKEN)) {
				readingState = READ_NONE;
			} else if (localName.equals(INPUT_WORD_TOKEN)) {
				entity.input = trimBuffer(buffer);
			} else if (localName.equals(TYPO_ITEM_TOKEN)) {
				entity.typos.add(trimBuffer(buffer));
			}
			break;
		case READ_WIKI:
			// At block level only url and name are kept; other end tags, including a title outside
			// an item, change nothing.
			if (localName.equals(SOURCE_URL_TOKEN)) {
				entity.url = trimBuffer(buffer);
			} else if (localName.equals(SOURCE_NAME_TOKEN)) {
				entity.name = trimBuffer(buffer);
			} else if (localName.equals(WIKI_TOKEN)) {
				readingState = READ_BASE_INFO;
			}
			break;
		case READ_WIKI_ITEM:
			if (localName.equals(WIKI_ITEM_KEY_TOKEN)) {
				entity.items.getLast().key = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_SUMMARY_TOKEN)) {
				entity.items.getLast().summary = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_IMAGE_TOKEN)) {
				entity.items.getLast().image = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_TOKEN)) {
				readingState = READ_WIKI;
			}
			break;
		}

		super.endElement(uri, localName, name);
	}
}
