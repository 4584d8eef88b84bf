/*
 * Runs the three SAX handlers on small RSS documents. parse wraps a channel fragment in an RSS 2.0
 * root that declares the itunes namespace and has the channel title "Chan". meta returns the
 * SAXTerminatorException with which RSSMetaParser ends a parse, or null when the document is read
 * to its end without one.
 */
package com.cyletra.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	private static void parse(String channel, DefaultHandler h) throws Exception {
		XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		r.setContentHandler(h);
		r.parse(new InputSource(new StringReader("<?xml version=\"1.0\"?><rss version=\"2.0\" "
				+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Chan</title>"
				+ channel + "</channel></rss>")));
	}

	private static RSSMetaParser.SAXTerminatorException meta(String channel) throws Exception {
		try {
			parse(channel, new RSSMetaParser());
		} catch (RSSMetaParser.SAXTerminatorException e) {
			return e;
		}
		return null;
	}

	@Test
	public void metaParserStopsAtFirstEnclosure() throws Exception {
		RSSMetaParser.SAXTerminatorException e = meta("<itunes:author>Ann</itunes:author>"
				+ "<itunes:image href=\"http://h/i.png\"/><item><title>E1</title></item>"
				+ "<item><title>E2</title><enclosure url=\"http://h/e2.Mp3\"/></item>"
				+ "<item><enclosure url=\"http://h/e3.ogg\"/></item>");
		// The first enclosure ends the parse: "e2.Mp3" counts as MP3 despite its mixed case, and
		// "e3.ogg" is never reached.
		assertTrue(e.bMP3);
		assertEquals("http://h/i.png", e.imgUri);
		assertEquals("Ann", e.mAuth);
		e = meta("<image><url>http://h/j.png</url><title>Chan</title></image>"
				+ "<item><enclosure url=\"http://h/e1.ogg\"/></item>");
		// Here the first enclosure is ".ogg", the picture comes from image/url, and no author is
		// given.
		assertFalse(e.bMP3);
		assertEquals("http://h/j.png", e.imgUri);
		assertNull(e.mAuth);
		// A channel with no enclosure at all ends without the exception.
		assertNull(meta("<item><title>E1</title></item>"));
	}

	@Test
	public void metaParserKeepsWholeTextAndTheChannelTitle() throws Exception {
		RSSMetaParser h = new RSSMetaParser();
		try {
			// Entities can split text across several characters calls, so getting the whole values
			// shows the text is gathered, not replaced.
			parse("<itunes:author>Tom &amp; Jerry</itunes:author><image><url>http://h/i.png?a=1&amp;b=2</url></image>"
					+ "<item><title>E1</title><enclosure url=\"http://h/e1.mp3\"/></item>", h);
			// Reaching this line means the parse ended without the stop exception.
			fail();
		} catch (RSSMetaParser.SAXTerminatorException e) {
			assertEquals("Tom & Jerry", e.mAuth);
			assertEquals("http://h/i.png?a=1&b=2", e.imgUri);
		}
		// The channel title read before the stop stays on the handler.
		assertEquals("Chan", h.mMetaTitle);
	}

	@Test
	public void rssParserReadsItemsWithEnclosures() throws Exception {
		ArrayList<EpisodeItem> l = new ArrayList<EpisodeItem>();
		// The channel's own pubDate lies outside any item and must not be taken.
		parse("<pubDate>Mon, 01 Jun 2015 00:00:00 GMT</pubDate><item><title> Ep 1 </title>"
				+ "<pubDate>Tue, 03 Jun 2014 09:00:00 GMT</pubDate><description>D1</description>"
				+ "<link>http://h/1</link><enclosure url=\"http://h/1.mp3\"/><enclosure url=\"http://h/1b.mp3\"/>"
				+ "<itunes:duration>1:02:03</itunes:duration></item>"
				+ "<item><title>Ep 2</title><enclosure url=\"http://h/2.mp3\"/>"
				+ "<pubDate>03 Jun 2014 09:00:00 +0100</pubDate><itunes:duration>soon</itunes:duration></item>"
				+ "<item><title>No file</title></item>"
				+ "<item><enclosure url=\"http://h/4.mp3\"/><pubDate>June 2014</pubDate></item>", new RSSParser(l));
		// "No file" has no enclosure and is dropped, which leaves three items.
		assertEquals(3, l.size());
		EpisodeItem e = l.get(0);
		assertEquals("Ep 1", e.title);
		assertEquals("http://h/1.mp3", e.url);
		assertEquals(1401786000000L, e.pubdate);
		assertEquals("D1", e.description);
		assertEquals("http://h/1", e.link);
		// "1:02:03" is 3723 seconds.
		assertEquals(3723000, e.duration);
		e = l.get(1);
		assertEquals("http://h/2.mp3", e.url);
		// This date has no weekday and an offset of +0100, one hour ahead, so it is 1401786000000
		// - 3600000 = 1401782400000.
		assertEquals(1401782400000L, e.pubdate);
		assertEquals(0, e.duration);
		// "June 2014" cannot be parsed and gives 0.
		assertEquals(0, l.get(2).pubdate);
	}

	@Test
	public void srchParserListsItemsWithSource() throws Exception {
		ArrayList<FeedItem> l = new ArrayList<FeedItem>();
		parse("<item><title>Pod A</title><author>Ann</author><source url=\"http://h/a.xml\">Pod A</source></item>"
				+ "<item><title>Pod B</title><author>Bob</author></item>", new SrchParser(l));
		// "Pod B" has no source and is left out.
		assertEquals(1, l.size());
		FeedItem f = l.get(0);
		assertEquals("Pod A", f.title);
		assertEquals("Ann", f.auth);
		assertEquals("http://h/a.xml", f.url);
		assertFalse(f.bLocalDir);
	}
}
