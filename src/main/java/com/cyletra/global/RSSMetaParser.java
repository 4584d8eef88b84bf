package com.cyletra.global;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the channel title, author and image, then stops at the first enclosure inside an item by
 * throwing SAXTerminatorException.
 */
public class RSSMetaParser extends DefaultHandler {
	
	private boolean itemParsing = false;	
	private boolean titleParsing = false;
	private boolean authorParsing = false;
	private boolean imgParsing = false;
	private boolean imgParsingLink = false;
	
	private static final String TAG_ITEM = "item";
	
	private StringBuilder builder = new StringBuilder();
	private StringBuilder tmpbuilder;
	
	// Thrown at the first enclosure to stop parsing once the feed metadata is known
	public class SAXTerminatorException extends SAXException {
        public boolean bMP3;
		public String imgUri, mAuth;
    }

	public String mMetaTitle;
	public String mMetaAuth;
	public String mMetaImg;

	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		if (titleParsing) {
			// The text may come in several characters() calls, such as around an escaped
			// character; each chunk is appended to the builder started with the element.
			tmpbuilder.append(ch, start, length);
			mMetaTitle = tmpbuilder.toString();
		} else if (authorParsing) {
			tmpbuilder.append(ch, start, length);
			mMetaAuth = tmpbuilder.toString();
		} else if (imgParsingLink) {
			tmpbuilder.append(ch, start, length);
			mMetaImg = tmpbuilder.toString();
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		SAXTerminatorException ex;
		super.startElement(uri, localName, qName, attributes);

		int i;
		// Item, image, channel title and author are matched first. Only other tags inside an item
		// reach the enclosure test; an item's title is not the channel's.
		if (localName.equalsIgnoreCase(TAG_ITEM)) {
			itemParsing = true;
		} else if (qName.equalsIgnoreCase("itunes:image")) {
			if ( attributes.getLength() > 0 ) {
				i = attributes.getIndex("href");
				if ( i >= 0)  
					mMetaImg = attributes.getValue(i);
			}
		} else if (localName.equalsIgnoreCase("image")) {
			imgParsing = true;
		} else if (!itemParsing && localName.equalsIgnoreCase("title")) {
			titleParsing = true;
			tmpbuilder = new StringBuilder();
		} else if (localName.equalsIgnoreCase("author")) {
			authorParsing = true;
			tmpbuilder = new StringBuilder();
		} else if (itemParsing) {
			if ( attributes.getLength() > 0 ) {
				if (localName.equalsIgnoreCase("enclosure")) {
					i = attributes.getIndex("url");
					ex = new SAXTerminatorException();
					// Case-insensitive: "ep.mp3" gives bMP3 true.
					if (attributes.getValue(i).toUpperCase().endsWith(".MP3")) {
						ex.bMP3 = true;
					} else {
						ex.bMP3 = false;
					}
					ex.imgUri = mMetaImg;
					ex.mAuth = mMetaAuth;
					throw ex;
				}
			}
		} else if (imgParsing && localName.equalsIgnoreCase("url")) {
			imgParsingLink = true;
			tmpbuilder = new StringBuilder();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase(TAG_ITEM)) {
			itemParsing = false;
		} else if (localName.equalsIgnoreCase("image")) {
			imgParsing = false;
			imgParsingLink = false;
		} else if (localName.equalsIgnoreCase("title")) {
			titleParsing = false;
		} else if (localName.equalsIgnoreCase("author")) {
			authorParsing = false;
		} else if (imgParsing && localName.equalsIgnoreCase("url")) {
			imgParsingLink = false;
		}
	}
}
