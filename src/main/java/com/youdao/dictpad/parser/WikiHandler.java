/*
 * Parses a yodaodict response that holds either a BAIKE-DETAILS article or a BAIKE-SEARCH result
 * list, building a YDWikiEntity or a YDWikiListEntity in the shared entity field. readingState
 * walks from the root into the block and into each section or item, and the end tags of those
 * elements walk it back out. isDetialMode records which block opened, so later text is cast to the
 * matching type. Typos and the input word seen before any block are held aside and copied in when
 * the entity is created. endDocument builds an empty YDWikiEntity when no block appeared.
 */
package com.youdao.dictpad.parser;

import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.utils.BaseXmlHandler;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WikiHandler extends BaseXmlHandler {

	private static final int READ_NONE = 0;
	private static final int READ_BASE_INFO = 1;
	private static final int READ_WIKI = 2;
	private static final int READ_WIKI_SECTION = 3;
	private static final int READ_WIKI_ITEM = 4;

	private static final String BASE_INFO_TOKEN = "yodaodict";
	private static final String INPUT_WORD_TOKEN = "input";
	private static final String SOURCE_LOGO_TOKEN = "logo";
	private static final String SOURCE_URL_TOKEN = "url";
	private static final String SOURCE_NAME_TOKEN = "name";
	private static final String WIKI_ITEM_TOKEN = "item";
	/**
	 * Same tag name as WIKI_TITLE_TOKEN; readingState decides whether a title fills an item key or
	 * the article title.
	 */
	private static final String WIKI_ITEM_KEY_TOKEN = "title";
	private static final String WIKI_ITEM_SUMMARY_TOKEN = "summary";
	private static final String WIKI_ITEM_IMAGE_TOKEN = "image";
	private static final String TYPO_ITEM_TOKEN = "typo";
	private static final String WIKI_DETIAL_TOKEN = "BAIKE-DETAILS";
	private static final String WIKI_HEAD_SECTION_TOKEN = "headSection";
	private static final String WIKI_LIST_TOEKN = "BAIKE-SEARCH";
	private static final String WIKI_EDIT_URL_TOKEN = "editUrl";
	private static final String WIKI_SECTION_TOKEN = "section";
	private static final String WIKI_TITLE_TOKEN = "title";
	private static final String WIKI_SECTION_TITLE_TOKEN = "subtitle";
	private static final String WIKI_SECTION_CONTENT_TOKEN = "content";

	private int readingState = READ_NONE;
	/**
	 * Last input text read at root level; it is copied only when an entity is created, so an input
	 * that closes after a block has opened never reaches the entity.
	 */
	private String input;
	/**
	 * Stays null until a block opens; afterwards it holds a YDWikiEntity or a YDWikiListEntity,
	 * matching isDetialMode.
	 */
	public Object entity = null;
	/**
	 * Decides which cast applies to entity. It turns true at a BAIKE-DETAILS block and false at a
	 * BAIKE-SEARCH block.
	 */
	private boolean isDetialMode = true;
	/**
	 * Typos read before any entity exists; they are moved into the entity and cleared when it is
	 * created.
	 */
	public LinkedList<String> typos = new LinkedList<String>();

	public void startDocument() throws SAXException {
		readingState = READ_NONE;
		// entity, typos and input are not reset here, so a reused handler keeps them from the
		// previous document.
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
			if (localName.equals(WIKI_DETIAL_TOKEN)) {
				// Pending typos are copied in and then cleared, so typos that arrive later go
				// straight to the entity in endElement.
				entity = new YDDictEntities.YDWikiEntity();
				((YDDictEntities.YDWikiEntity) entity).input = input;
				for (int i = 0; i < typos.size(); ++i) {
					((YDDictEntities.YDWikiEntity) entity).typos.add(typos.get(i));
				}
				typos.clear();
				readingState = READ_WIKI;
				isDetialMode = true;
			} else if (localName.equals(WIKI_LIST_TOEKN)) {
				entity = new YDDictEntities.YDWikiListEntity();
				((YDDictEntities.YDWikiListEntity) entity).input = input;
				
				for (int i = 0; i < typos.size(); ++i) {
					((YDDictEntities.YDWikiListEntity) entity).typos.add(typos.get(i));
				}
				typos.clear();
				
				readingState = READ_WIKI;
				isDetialMode = false;
			}
			break;
		case READ_WIKI:
			// An item is cast to the list type and a section to the article type, so an item
			// inside BAIKE-DETAILS or a section inside BAIKE-SEARCH throws ClassCastException.
			if (localName.equals(WIKI_ITEM_TOKEN)) {
				readingState = READ_WIKI_ITEM;
				((YDDictEntities.YDWikiListEntity) entity).items.add(new YDDictEntities.YDWikiItem());
			} else if (localName.equals(WIKI_SECTION_TOKEN)) {
				readingState = READ_WIKI_SECTION;
				((YDDictEntities.YDWikiEntity) entity).sections.add(new YDDictEntities.YDWikiSection());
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
				input = trimBuffer(buffer);
			} else if (localName.equals(TYPO_ITEM_TOKEN)) {
				// Once a block has closed, the state is READ_BASE_INFO again, so typos that follow
				// it are added straight to the entity of the mode in force.
				if (entity != null) {
					if (isDetialMode) {
						((YDDictEntities.YDWikiEntity) entity).typos.add(trimBuffer(buffer));
					} else {
						((YDDictEntities.YDWikiListEntity) entity)
								.typos.add(trimBuffer(buffer));
					}
				} else {
					typos.add(trimBuffer(buffer));
				}
			}
			break;
		case READ_WIKI:
			// Only url and name are read for the search list; logo, title, editUrl and headSection
			// apply to the article only.
			if (!isDetialMode) {
				if (localName.equals(SOURCE_URL_TOKEN)) {
					((YDDictEntities.YDWikiListEntity) entity).url = trimBuffer(buffer);
				} else if (localName.equals(SOURCE_NAME_TOKEN)) {
					((YDDictEntities.YDWikiListEntity) entity).name = trimBuffer(buffer);
				} else if (localName.equals(WIKI_LIST_TOEKN)) {
					readingState = READ_BASE_INFO;
				}
			} else {
				if (localName.equals(SOURCE_URL_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).url = trimBuffer(buffer);
				} else if (localName.equals(SOURCE_LOGO_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).logo = trimBuffer(buffer);
				} else if (localName.equals(SOURCE_NAME_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).name = trimBuffer(buffer);
				} else if (localName.equals(WIKI_TITLE_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).title = trimBuffer(buffer);
				} else if (localName.equals(WIKI_EDIT_URL_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).editUrl = trimBuffer(buffer);
				} else if (localName.equals(WIKI_HEAD_SECTION_TOKEN)) {
					((YDDictEntities.YDWikiEntity) entity).headSection = trimBuffer(buffer);
				} else if (localName.equals(WIKI_DETIAL_TOKEN)) {
					readingState = READ_BASE_INFO;
				}
			}

			break;
		case READ_WIKI_ITEM:
			// getLast works because startElement appended a fresh item on entering this state; the
			// closing item tag returns to READ_WIKI, so the next item gets its own object.
			if (localName.equals(WIKI_ITEM_KEY_TOKEN)) {
				((YDDictEntities.YDWikiListEntity) entity).items.getLast().key = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_SUMMARY_TOKEN)) {
				((YDDictEntities.YDWikiListEntity) entity).items.getLast().summary = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_IMAGE_TOKEN)) {
				((YDDictEntities.YDWikiListEntity) entity).items.getLast().image = trimBuffer(buffer);
			} else if (localName.equals(WIKI_ITEM_TOKEN)) {
				readingState = READ_WIKI;
			}
			break;
		case READ_WIKI_SECTION:
			// Tags other than subtitle, content and section, such as a nested title, are ignored
			// while inside a section.
			if (localName.equals(WIKI_SECTION_TITLE_TOKEN)) {
				((YDDictEntities.YDWikiEntity) entity).sections.getLast().subTitle = trimBuffer(buffer);
			} else if (localName.equals(WIKI_SECTION_CONTENT_TOKEN)) {
				((YDDictEntities.YDWikiEntity) entity).sections.getLast().content = trimBuffer(buffer);
			} else if (localName.equals(WIKI_SECTION_TOKEN)) {
				readingState = READ_WIKI;
			}
			break;
		}

		super.endElement(uri, localName, name);
	}

	public void endDocument() throws SAXException {
		// When no block was seen, an empty article entity is built so callers still get the input
		// and the typos.
		if (entity == null) {
			entity = new YDDictEntities.YDWikiEntity();
			((YDDictEntities.YDWikiEntity) entity).input = input;

			for (int i = 0; i < typos.size(); ++i) {
				((YDDictEntities.YDWikiEntity) entity).typos.add(typos.get(i));
			}
			typos.clear();
		}

		super.endDocument();
	}
}
