package de.drariren.utils.secutils;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation of a transparent SAX Error Handler
 * Hands every reported problem on to the caller unchanged and prints nothing.
 */
public class SecurityUtilsTransparentErrorHandler implements ErrorHandler
{
	@Override
	public void warning(SAXParseException exception) throws SAXException
	{
		throw exception;
	}

	@Override
	public void error(SAXParseException exception) throws SAXException
	{
		throw exception;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException
	{
		throw exception;
	}
}
