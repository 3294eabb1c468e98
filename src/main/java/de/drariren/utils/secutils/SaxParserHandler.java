package de.drariren.utils.secutils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of an SAX Parser Handler
 * Stores the last tag name and its value.
 */
public class SaxParserHandler extends DefaultHandler
{
	private String lastTagName;
	private String lastTagValue;
	private boolean inLastTag;

	public String getLastTagName()
	{
		return lastTagName;
	}

	public String getLastTagValue()
	{
		return lastTagValue;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// Qualified name, since localName can be empty without namespace awareness.
		lastTagName = name;
		lastTagValue = "";
		inLastTag = true;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		inLastTag = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The text may come in several chunks; text after the last tag's end is not its value.
		if ( inLastTag )
		{
			lastTagValue += new String(ch, start, length);
		}
	}
}
