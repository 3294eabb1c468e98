package de.drariren.utils.secutils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class helps to create all interesting XML objects in a secure manner.
 */
public class SecurityUtilsFactory
{
	/**
	 * Disabled constructor for utility class 
	 */
	private SecurityUtilsFactory()
	{
	}

	/**
	 * Creates a new {@link DocumentBuilderFactory} instance with XXE prevention settings
	 * 
	 * @return a factory instance
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Protection is applied before returning, so callers never receive an instance from this
		// method without it; newInstance may pick any JAXP implementation found at runtime.
		SecurityUtils.protectFactoryAgainstXXE(dbf);
		return dbf;
	}

	/**
	 * Creates a new {@link TransformerFactory} instance with XXE prevention settings
	 * 
	 * @return a factory instance
	 */
	public static TransformerFactory newTransformerFactory()
	{
		TransformerFactory tf = TransformerFactory.newInstance();
		SecurityUtils.protectFactoryAgainstXXE(tf);
		return tf;
	}

	/**
	 * Creates a new {@link XMLInputFactory} instance with XXE prevention settings
	 * 
	 * @return a factory instance
	 */
	public static XMLInputFactory newXmlInputFactory()
	{
		XMLInputFactory xif = XMLInputFactory.newInstance();
		SecurityUtils.protectFactoryAgainstXXE(xif);
		return xif;
	}

	/**
	 * Creates a new {@link SAXParserFactory} instance with XXE prevention settings
	 * 
	 * @return a factory instance
	 */
	public static SAXParserFactory newSaxParserFactory()
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SecurityUtils.protectFactoryAgainstXXE(spf);
		return spf;
	}

	/**
	 * Creates a new {@link XMLReader} instance with XXE prevention settings
	 * 
	 * @return a reader instance
	 */
	public static XMLReader newXmlReader() throws SAXException, ParserConfigurationException
	{
		// Throws SAXException when no reader implementation can be created.
		XMLReader xr = XMLReaderFactory.createXMLReader();
		// Readers go through a separate method from factories, since an XMLReader is configured by
		// its own SAX features rather than factory settings.
		SecurityUtils.protectReaderAgainstXXE(xr);
		return xr;
	}

	/**
	 * Creates a new W3C XML Schema {@link SchemaFactory} instance with XXE prevention settings
	 * 
	 * @return a factory instance
	 */
	public static SchemaFactory newSchemaFactory()
	{
		// Only the W3C XML Schema language is requested; an unsupported language would throw
		// IllegalArgumentException.
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		SecurityUtils.protectFactoryAgainstXXE(sf);
		return sf;
	}
}
