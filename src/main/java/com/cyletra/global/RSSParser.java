/*
 * Turns a feed's XML into EpisodeItems appended to the caller's list, as a SAX handler fed one
 * document. startElement clears the shared text buffer and either opens an item or takes its
 * enclosure URL, and characters collects text. endElement copies the trimmed text into the open
 * item and, at the item's end, keeps the item only if it has a URL. mItem is null outside items,
 * so the channel's own title and pubDate never reach an episode.
 */
package com.cyletra.global;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads a feed's episodes: one EpisodeItem per item that has an enclosure url. Element names are
 * matched by localName, as RSSMetaParser does (namespace-aware parser), so itunes:duration is
 * "duration".
 */
public class RSSParser extends DefaultHandler {
	private ArrayList<EpisodeItem> mList;
	private EpisodeItem mItem = null;
	private StringBuilder builder = new StringBuilder();
	/**
	 * Fits the date after the weekday's comma; Locale.US lets English month names parse whatever
	 * the device's locale is.
	 */
	private SimpleDateFormat mDateFmt = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US);

	public RSSParser(ArrayList<EpisodeItem> list) {
		mList = list;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The buffer is cleared at every start tag, so only an element with no child elements
		// reaches endElement with its whole text.
		builder.setLength(0);
		if (localName.equalsIgnoreCase("item")) {
			mItem = new EpisodeItem();
		} else if (mItem != null && localName.equalsIgnoreCase("enclosure") && mItem.url == null) {
			mItem.url = attributes.getValue("url");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (mItem == null) return;
		String text = builder.toString().trim();
		if (localName.equalsIgnoreCase("item")) {
			// An item without an enclosure is dropped, and mItem returns to null either way.
			if (mItem.url != null) mList.add(mItem);
			mItem = null;
		} else if (localName.equalsIgnoreCase("title")) {
			mItem.title = text;
		} else if (localName.equalsIgnoreCase("pubDate")) {
			mItem.pubdate = parseDate(text);
		} else if (localName.equalsIgnoreCase("description")) {
			mItem.description = text;
		} else if (localName.equalsIgnoreCase("link")) {
			mItem.link = text;
		} else if (localName.equalsIgnoreCase("duration")) {
			mItem.duration = parseDuration(text);
		}
	}

	/**
	 * RFC 822 date ("Tue, 03 Jun 2014 09:00:00 GMT" or "+0000") in ms since the epoch; the weekday
	 * is optional. 0 when it cannot be read.
	 */
	private long parseDate(String s) {
		try {
			// "Tue, 03 Jun 2014 09:00:00 GMT" becomes "03 Jun 2014 09:00:00 GMT". With no comma,
			// indexOf gives -1, so substring(0) keeps the whole string. Text such as "June 2014"
			// makes parse throw, which yields 0.
			return mDateFmt.parse(s.substring(s.indexOf(',') + 1).trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * "H:MM:SS", "MM:SS" or plain seconds, in ms; 0 when it cannot be read.
	 */
	private int parseDuration(String s) {
		int secs = 0;
		try {
			for (String part : s.split(":")) {
				// Each part shifts the total one place in base 60: "1:02:03" gives 1, then 62,
				// then 3723 seconds, returned as 3723000. A part such as "12.5" counts as 12, and
				// text such as "soon" yields 0.
				secs = secs * 60 + (int) Double.parseDouble(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return secs * 1000;
	}
}
