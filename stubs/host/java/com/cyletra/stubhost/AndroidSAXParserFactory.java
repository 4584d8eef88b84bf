/*
 * Stands in for Android's platform SAXParserFactory (named by the test JVM's
 * javax.xml.parsers.SAXParserFactory property): like Android's it processes namespaces by default,
 * so handlers get localName filled; the parsing itself is the JDK's.
 */
package com.cyletra.stubhost;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory
{
	SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory()
	{
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		// Only the namespace flag reaches the JDK factory, so setValidating(true) is ignored here,
		// where Android's factory refuses to make a parser.
		jdk.setNamespaceAware(isNamespaceAware());
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return jdk.getFeature(name);
	}
}
