/*
 * Collects podcasts from a search answer into the caller's list, using the same text-buffer
 * pattern as RSSParser. inItem gates endElement, so a title or author at channel level is ignored.
 * Title, author and feed URL are reset at each item's start, so one item's values never carry into
 * the next.
 */
package com.cyletra.global;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the podcast directory's search answer, RSS 2.0 with one item per podcast: its title,
 * author and, in source url="...", the feed's URL. Each item with a feed URL adds
 * FeedItem(0, title, author, url). Element names are matched by localName, as RSSMetaParser does.
 */
public class SrchParser extends DefaultHandler {
	private ArrayList<FeedItem> mList;
	private boolean inItem = false;
	private String mTitle, mAuth, mUrl;
	private StringBuilder builder = new StringBuilder();

	public SrchParser(ArrayList<FeedItem> list) {
		mList = list;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		builder.setLength(0);
		if (localName.equalsIgnoreCase("item")) {
			inItem = true;
			mTitle = mAuth = mUrl = null;
		} else if (inItem && localName.equalsIgnoreCase("source")) {
			// Only the url attribute is read; the source element's own text is ignored.
			mUrl = attributes.getValue("url");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!inItem) return;
		if (localName.equalsIgnoreCase("item")) {
			// An item with no source element adds nothing, so "Pod B" in the tests is left out.
			if (mUrl != null) mList.add(new FeedItem(0, mTitle, mAuth, mUrl));
			inItem = false;
		} else if (localName.equalsIgnoreCase("title")) {
			mTitle = builder.toString().trim();
		} else if (localName.equalsIgnoreCase("author")) {
			mAuth = builder.toString().trim();
		}
	}
}
