package de.drariren.utils.secutils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.SchemaFactoryConfigurationError;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SecurityUtils
{

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
  /**
   * Each map holds the settings for one JAXP type and is filled once in the static block. HashMap
   * iteration order is unspecified; the protect methods need no order because every entry is set
   * on its own and a rejected one does not stop the rest.
   */
  private static final Map<String, Boolean> DOCUMENT_BUILDER_FACTORY_FEATURES = new HashMap<>();
  private static final Map<String, Boolean> SAX_PARSER_FACTORY_FEATURES = new HashMap<>();
  private static final Map<String, Boolean> SAX_TRANSFORMER_FACTORY_FEATURES = new HashMap<>();
  private static final Map<String, Object> SAX_TRANSFORMER_FACTORY_ATTRIBUTES = new HashMap<>();
  private static final Map<String, Boolean> TRANSFORMER_FACTORY_FEATURES = new HashMap<>();
  private static final Map<String, Object> TRANSFORMER_FACTORY_ATTRIBUTES = new HashMap<>();
  private static final Map<String, Object> SCHEMA_FACTORY_PROPERTIES = new HashMap<>();
  private static final Map<String, Boolean> SCHEMA_FACTORY_FEATURES = new HashMap<>();
  private static final Map<String, Object> XML_INPUT_FACTORY_PROPERTIES = new HashMap<>();
  private static final Map<String, Boolean> XML_READER_FEATURES = new HashMap<>();
  private static final Map<String, Object> VALIDATOR_PROPERTIES = new HashMap<>();

  // system property holding the entity expansion limit and the default used if it is missing or not a number
  private static final String ORACLE_RUNTIME_ENTITY_EXPANSION_LIMIT_KEY = "jdk.xml.entityExpansionLimit";
  private static final int DEFAULT_ORACLE_JDK_ENTITY_EXPANSION_LIMIT = 64000;

  private static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
  private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
  private static final String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  private static int entityExpansionLimit;

  /**
   * The security settings for the classes which are potentially vulnerable against XXE (XML eXternal Entity) attacks
   * are filled in here.
   * <p>
   * Those are:
   * <ul>
   * <li>XMLInputFactory
   * <li>SAXTransformerFactory
   * <li>TransformerFactory
   * <li>SAXParserFactory
   * <li>DocumentBuilderFactory
   * <li>SchemaFactory
   * <li>Validator
   * <li>XMLReader
   * </ul>
   * The default implementations of several of them are configured and checked initially.
   */
  static
  {

    // Each factory lookup below sits in its own try, so one misconfigured provider only marks its
    // own line and does not abort class initialization. The instances are created solely to log
    // their class names.
    if ( LOGGER.isDebugEnabled() )
    {
      StringBuilder sb = new StringBuilder("JAXP implementing classes in use:");

      try
      {
        sb.append("\n  javax.xml.parsers.DocumentBuilderFactory: ");
        sb.append(DocumentBuilderFactory.newInstance().getClass().getName());
      }
      catch (FactoryConfigurationError ex)
      {
        sb.append("<FactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.parsers.SAXParserFactory: ");
        sb.append(SAXParserFactory.newInstance().getClass().getName());
      }
      catch (FactoryConfigurationError ex)
      {
        sb.append("<FactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.stream.XMLEventFactory: ");
        sb.append(XMLEventFactory.newInstance().getClass().getName());
      }
      catch (javax.xml.stream.FactoryConfigurationError ex)
      {
        sb.append("<FactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.stream.XMLInputFactory: ");
        sb.append(XMLInputFactory.newInstance().getClass().getName());
      }
      catch (javax.xml.stream.FactoryConfigurationError ex)
      {
        sb.append("<FactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.stream.XMLOutputFactory: ");
        sb.append(XMLOutputFactory.newInstance().getClass().getName());
      }
      catch (javax.xml.stream.FactoryConfigurationError ex)
      {
        sb.append("<FactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.transform.TransformerFactory: ");
        sb.append(TransformerFactory.newInstance().getClass().getName());
      }
      catch (TransformerFactoryConfigurationError ex)
      {
        sb.append("<TransformerFactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.validation.SchemaFactory: ");
        sb.append(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).getClass().getName());
      }
      catch (IllegalArgumentException ex)
      {
        sb.append("<IllegalArgumentException>");
      }
      catch (SchemaFactoryConfigurationError ex)
      {
        sb.append("<SchemaFactoryConfigurationError>");
      }

      try
      {
        sb.append("\n  javax.xml.xpath.XPathFactory: ");
        sb.append(XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL).getClass().getName());
      }
      catch (XPathFactoryConfigurationException ex)
      {
        sb.append("<XPathFactoryConfigurationException>");
      }

      LOGGER.debug(sb.toString());
    }

    // The same five settings are used for DocumentBuilderFactory, SAXParserFactory and XMLReader.
    // Besides refusing DOCTYPE outright, the external entity and external DTD switches are turned
    // off, so they stay off where the refusal is rejected by the factory or later lifted by
    // enableDoctypeDeclarations.
    DOCUMENT_BUILDER_FACTORY_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
    DOCUMENT_BUILDER_FACTORY_FEATURES.put(DISALLOW_DOCTYPE_DECL_FEATURE, Boolean.TRUE);

    DOCUMENT_BUILDER_FACTORY_FEATURES.put(EXTERNAL_GENERAL_ENTITIES_FEATURE, Boolean.FALSE);
    DOCUMENT_BUILDER_FACTORY_FEATURES.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, Boolean.FALSE);
    DOCUMENT_BUILDER_FACTORY_FEATURES.put(LOAD_EXTERNAL_DTD_FEATURE, Boolean.FALSE);

    SAX_PARSER_FACTORY_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
    SAX_PARSER_FACTORY_FEATURES.put(DISALLOW_DOCTYPE_DECL_FEATURE, Boolean.TRUE);

    SAX_PARSER_FACTORY_FEATURES.put(EXTERNAL_GENERAL_ENTITIES_FEATURE, Boolean.FALSE);
    SAX_PARSER_FACTORY_FEATURES.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, Boolean.FALSE);
    SAX_PARSER_FACTORY_FEATURES.put(LOAD_EXTERNAL_DTD_FEATURE, Boolean.FALSE);

    SAX_TRANSFORMER_FACTORY_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);

    SAX_TRANSFORMER_FACTORY_ATTRIBUTES.put(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    SAX_TRANSFORMER_FACTORY_ATTRIBUTES.put(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

    TRANSFORMER_FACTORY_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);

    TRANSFORMER_FACTORY_ATTRIBUTES.put(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    TRANSFORMER_FACTORY_ATTRIBUTES.put(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

    SCHEMA_FACTORY_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);

    SCHEMA_FACTORY_PROPERTIES.put(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    SCHEMA_FACTORY_PROPERTIES.put(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

    VALIDATOR_PROPERTIES.put(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    VALIDATOR_PROPERTIES.put(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

    // StAX factories get only these two properties; no secure-processing feature is set on them.
    XML_INPUT_FACTORY_PROPERTIES.put(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    XML_INPUT_FACTORY_PROPERTIES.put(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

    XML_READER_FEATURES.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
    XML_READER_FEATURES.put(DISALLOW_DOCTYPE_DECL_FEATURE, Boolean.TRUE);

    XML_READER_FEATURES.put(EXTERNAL_GENERAL_ENTITIES_FEATURE, Boolean.FALSE);
    XML_READER_FEATURES.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, Boolean.FALSE);
    XML_READER_FEATURES.put(LOAD_EXTERNAL_DTD_FEATURE, Boolean.FALSE);

    // This must stay after the map filling above. Static initializers run in textual order, and
    // protecting the shared factory earlier would apply an empty property map and leave it
    // unconfigured.
    protectFactoryAgainstXXE(XML_INPUT_FACTORY);

    try
    {
      // Integer.parseInt also throws NumberFormatException for null, so an unset property takes
      // the same fallback as a non-numeric one.
      entityExpansionLimit = Integer.parseInt(System.getProperty(ORACLE_RUNTIME_ENTITY_EXPANSION_LIMIT_KEY));

    }
    catch (NumberFormatException ex)
    {
      entityExpansionLimit = DEFAULT_ORACLE_JDK_ENTITY_EXPANSION_LIMIT;
    }

    // The private protect methods append one line to this builder for every setting a factory
    // rejects. The public wrappers pass null instead, which makes such rejections silent.
    StringBuilder sb = new StringBuilder();

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    protectDocumentBuilderFactory(sb, factory);
    try
    {
      // Check results are only logged. A failing or inconclusive check never stops class
      // initialization, so the class stays usable on runtimes whose parser lacks a feature.
      final boolean result = checkForExternalEntityExpansionPrevention(factory);
      logCheckResult("Checking DocumentBuilderFactory for XXE prevention", result);
    }
    catch (IOException ex)
    {
      LOGGER.error("Checking DocumentBuilderFactory for XXE prevention failed!", ex);
    }

    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    protectSaxParserFactory(sb, saxParserFactory);
    try
    {
      final boolean result = checkForExternalEntityExpansionPrevention(saxParserFactory);
      logCheckResult("Checking SAXParserFactory for XXE prevention", result);
    }
    catch (IOException ex)
    {
      LOGGER.error("Checking SAXParserFactory for XXE prevention failed!", ex);
    }

    // A fresh SAX factory is used, so the reader under test gets only the XMLReader settings and
    // not those applied to the factory above. Exception is caught broadly because creating the
    // parser throws ParserConfigurationException or SAXException.
    try
    {
      SAXParserFactory saxFactory = SAXParserFactory.newInstance();
      SAXParser parser = saxFactory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      protectXMLReader(sb, reader);
      final boolean result = checkForExternalEntityExpansionPrevention(reader);
      logCheckResult("Checking XMLReader for XXE prevention", result);
    }
    catch (Exception ex)
    {
      LOGGER.error("Checking XMLReader for XXE prevention failed!", ex);
    }

    try (InputStream xxeStream = SecurityUtils.class.getResourceAsStream("/xxe.xml"))
    {
      XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
      protectXmlInputFactory(sb, xmlInputFactory);
      // The reader comes from this newly protected instance, not from the shared
      // XML_INPUT_FACTORY.
      XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(xxeStream);
      final boolean result = checkForExternalEntityExpansionPrevention(reader);
      reader.close();
      logCheckResult("Checking XMLInputFactory for XXE prevention", result);
    }
    catch (Exception ex)
    {
      LOGGER.error("Checking XMLInputFactory for XXE prevention failed!", ex);
    }

    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    protectSchemaFactory(sb, schemaFactory);
    try
    {
      final boolean result = checkForExternalSchemaAccessPrevention(schemaFactory);
      logCheckResult("Checking SchemaFactory for external schema access prevention", result);
    }
    catch (IOException ex)
    {
      LOGGER.error("Checking SchemaFactory for external schema access prevention failed!", ex);
    }

    // The warning is emitted only when at least one setting was rejected. The heading is prepended
    // afterwards, so it appears once above all collected lines.
    if ( sb.length() > 0 )
    {
      sb.insert(0, "JAXP features/attributes settings, that failed (this is not necessarly an error):\n");
      LOGGER.warn(sb.toString());
    }

  }

  private SecurityUtils() // NOSONAR
  {
    // Throwing here also rejects instantiation through reflection.
    throw new IllegalStateException("SecurityUtils is a static utility class!");
  }

  /**
   * A failed check is logged at error level but never thrown.
   */
  private static void logCheckResult(String checkText, boolean result) // NOSONAR
  {
    if ( result )
    {
      LOGGER.info("{}: passed.", checkText);
    }
    else
    {
      LOGGER.error("{}: failed!", checkText);
    }
  }

  /**
   * Protect against malicious input!
   * <p>
   * Examples for an attack are e.g. XXE (XML eXternal Entity) injection
   *
   * @param file input to be parsed and validated
   * @return unfinished {@link XMLStreamReader}, whether it can be returned from a trusted source depends on the input to
   *         be parsed. Closing it closes the file.
   * @throws IOException if any error occurs
   */
  @SuppressWarnings("squid:S4434") // all inputs to a XML parser should be considered being an insecure source;
  public static XMLStreamReader protectFileAgainstXXE(File file) throws IOException, XMLStreamException // NOSONAR
  {
    // Null in gives null out, so callers must handle a null reader.
    if ( file == null )
    {
      return null;
    }
    // A missing file raises FileNotFoundException, an IOException. Closing an XMLStreamReader does
    // not close its underlying input, so the returned reader closes the opened stream itself.
    final FileInputStream stream = new FileInputStream(file); // NOSONAR
    try
    {
      return new StreamReaderDelegate(XML_INPUT_FACTORY.createXMLStreamReader(stream))
      {
        @Override
        public void close() throws XMLStreamException
        {
          super.close();
          try
          {
            stream.close();
          }
          catch (IOException ex)
          {
            throw new XMLStreamException(ex);
          }
        }
      };
    }
    catch (XMLStreamException | RuntimeException ex)
    {
      stream.close();
      throw ex;
    }

  }

  /**
   * Constructs a safe File element for a root path as possible source of path slip vulnerabilities. A user provided
   * filepath entry is indeed checked, so that it is guaranteed that it is composed from the root path as well. A new
   * File element is returned, hence it is contructed from the current working directory as root path entry and the
   * 'relativeFilename' value as being a potentially untrusted source, an appropriate check is performed against.
   *
   * @param relativeFilename a filepath string
   * @return a safe File element
   * @throws IOException if any issue occurs or any potential path slip is detected
   */
  @SuppressWarnings("squid:S4435") // Any modification to or attempted usage of a filepath value stemming from a
                                   // potential untrusted source should be preceded with an appropriate safety mechanism
  public static File createSecurePathname(String relativeFilename) throws IOException
  {
    if ( relativeFilename == null )
    {
      return null;
    }
    // The current working directory is the root, so the result depends on where the JVM was
    // started; isChildFileEntryOf canonicalizes "." before comparing.
    return createSecurePathname(new File("."), relativeFilename); // NOSONAR
  }

  /**
   * Constructs a safe File element for a root path as possible source of path slip vulnerabilities. A user provided
   * filepath entry is indeed checked, so that it is guaranteed that it is composed from the root path as well. A new
   * File element is returned, hence it is contructed from 'rootPathEntry' and the 'relativeFilename' as a potentially
   * untrusted source, an appropriate check is performed against.
   *
   * @param rootPathEntry the root path, which the constructed path must be a part of; an absolute path entry is used,
   *          if this argument denotes a relative path
   * @param relativeFilename a filepath string
   * @return a safe File element
   * @throws IOException if any issue occurs or any potential path slip is detected
   */
  @SuppressWarnings("squid:S4435") // Any modification to or attempted usage of a filepath value stemming from a
                                   // potential untrusted source should be preceded with an appropriate safety mechanism
  public static File createSecurePathname(File rootPathEntry, String relativeFilename) throws IOException // NOSONAR
  {
    // Null arguments give null instead of an exception, so callers must check the result before
    // using it.
    if ( rootPathEntry == null || relativeFilename == null )
    {
      return null;
    }

    // construct a new File element from the trusted rootPathEntry and the user provided relativeFilename
    File newPathname = new File(rootPathEntry, relativeFilename).getCanonicalFile(); // NOSONAR

    // Any result outside the root, including the root itself, is rejected with an IOException
    // rather than returned.
    if ( !isChildFileEntryOf(rootPathEntry, newPathname) )
    {
      throw new IOException("Potential path-slip attack detected");
    }

    // return the untainted file entry as safe to use for any file operations
    return newPathname;

  }

  /**
   * Determines whether 'childFileEntry' is indeed a direct or indirect child of 'rootPathEntry'.
   * <p>
   * Before doing the check of hierarchial order or a file path, the canonical representation of both operands is
   * calculated.
   *
   * @param rootPathEntry a parent path entry to be checked to be the parent path of ({@code childFileEntry}
   * @param childFileEntry a child file entry to be checked to be indeed part of the ({@code rootPathEntry}) path
   * @return {@code true} only if {@code childFileEntry} is indeed a direct or indirect descendant of the
   *         {@code rootPathEntry} path; {@code false} otherwise, also if any of both (or both) arguments are {@code
   * null}
   * @throws IOException if any conversion issue occurs while canonical representations are being calculated
   */
  public static boolean isChildFileEntryOf(File rootPathEntry, File childFileEntry) throws IOException // NOSONAR
  {
    // Null arguments give false rather than an exception.
    if ( rootPathEntry == null || childFileEntry == null )
    {
      return false;
    }
    // Both sides are canonicalized so that ".", "..", redundant separators and symbolic links
    // cannot make two spellings of one path compare unequal.
    File tempDir = childFileEntry.getCanonicalFile(); // NOSONAR
    File canonicalPathname = rootPathEntry.getCanonicalFile(); // NOSONAR

    // The walk starts at the parent of the child, so a child that canonicalizes to the root itself
    // is not a descendant. For root "/data", "sub/../x" resolves to "/data/x" and passes, "sub/.."
    // resolves to "/data" and fails, and "../other" resolves to "/other" and fails.
    while ( (tempDir = tempDir.getParentFile()) != null )
    { // NOSONAR
      if ( tempDir.equals(canonicalPathname) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Do implement any {@link XMLInputFactory} usage either by using this call or by yourself by setting properties!
   * <p>
   * Properties currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLInputFactory#SUPPORT_DTD} to {@code false}
   * <li>setting {@link XMLInputFactory#IS_SUPPORTING_EXTERNAL_ENTITIES} to {@code false}
   * </ul>
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(XMLInputFactory factory) // NOSONAR
  {
    protectXmlInputFactory(null, factory);
  }

  private static void protectXmlInputFactory(StringBuilder sb, XMLInputFactory xmlInputFactory)
  {
    if ( xmlInputFactory == null )
    {
      return;
    }

    for ( Entry<String, Object> property : XML_INPUT_FACTORY_PROPERTIES.entrySet() )
    {
      try
      {
        xmlInputFactory.setProperty(property.getKey(), property.getValue());
      }
      catch (IllegalArgumentException e)
      {
        // the factory may not support the property
        if ( sb != null )
        {
          sb.append("Cannot set property '" + property.getKey() + "' on XMLInputFactory '"
                    + getJaxpImplementationInfo(xmlInputFactory.getClass()) + "'!\n");
        }
      }
    }
  }

  /**
   * Do implement any {@link Validator} usage either by using this call or by yourself by setting properties!
   * <p>
   * Properties currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_DTD} to an empty string
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_SCHEMA} to an empty string
   * </ul>
   *
   * @param validator to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(Validator validator) // NOSONAR
  {
    protectValidator(null, validator);
  }

  private static void protectValidator(StringBuilder sb, Validator validator)
  {
    if ( validator == null )
    {
      return;
    }

    for ( Entry<String, Object> property : VALIDATOR_PROPERTIES.entrySet() )
    {
      try
      {
        validator.setProperty(property.getKey(), property.getValue());
      }
      catch (IllegalArgumentException | SAXNotSupportedException | SAXNotRecognizedException e)
      {
        // the validator may not support the property
        if ( sb != null )
        {
          sb.append("Cannot set property '" + property.getKey() + "' on Validator '"
                    + getJaxpImplementationInfo(validator.getClass()) + "'!\n");
        }
      }
    }
  }

  /**
   * Do implement any {@link SchemaFactory} usage either by using this call or by yourself by setting features and
   * properties!
   * <p>
   * Features and properties currently set, in order to avoid XXE attacks:
   * <h4>features</h4>
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * </ul>
   * <h4>properties</h4>
   * <ul>
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_DTD} to an empty string
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_SCHEMA} to an empty string
   * </ul>
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(SchemaFactory factory) // NOSONAR
  {
    protectSchemaFactory(null, factory);
  }

  private static void protectSchemaFactory(StringBuilder sb, SchemaFactory schemaFactory)
  {
    if ( schemaFactory == null )
    {
      return;
    }

    for ( Entry<String, Boolean> feature : SCHEMA_FACTORY_FEATURES.entrySet() )
    {
      try
      {
        schemaFactory.setFeature(feature.getKey(), feature.getValue());
      }
      catch (SAXNotRecognizedException | SAXNotSupportedException e)
      {
        // the factory may not support the feature
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on SchemaFactory '"
                    + getJaxpImplementationInfo(schemaFactory.getClass()) + "'!\n");
        }
      }
    }
    for ( Entry<String, Object> property : SCHEMA_FACTORY_PROPERTIES.entrySet() )
    {
      try
      {
        schemaFactory.setProperty(property.getKey(), property.getValue());
      }
      catch (SAXNotRecognizedException | SAXNotSupportedException e)
      {
        // the factory may not support the property
        if ( sb != null )
        {
          sb.append("Cannot set property '" + property.getKey() + "' on SchemaFactory '"
                    + getJaxpImplementationInfo(schemaFactory.getClass()) + "'!\n");
        }
      }
    }

  }

  /**
   * Do implement any {@link TransformerFactory} usage either by using this call or by yourself by setting features!
   * <p>
   * Features currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * </ul>
   * Attributes currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_DTD} to an empty string
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_STYLESHEET} to an empty string
   * </ul>
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(TransformerFactory factory) // NOSONAR
  {
    protectTransformerFactory(null, factory);
  }

  private static void protectTransformerFactory(StringBuilder sb, TransformerFactory transformerFactory)
  {
    if ( transformerFactory == null )
    {
      return;
    }

    for ( Entry<String, Boolean> feature : TRANSFORMER_FACTORY_FEATURES.entrySet() )
    {
      try
      {
        transformerFactory.setFeature(feature.getKey(), feature.getValue());
      }
      catch (TransformerConfigurationException e)
      {
        // transformerFactories may not support feature
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on TransformerFactory '"
                    + getJaxpImplementationInfo(transformerFactory.getClass()) + "'!\n");
        }
      }
    }
    for ( Entry<String, Object> attribute : TRANSFORMER_FACTORY_ATTRIBUTES.entrySet() )
    {
      try
      {
        transformerFactory.setAttribute(attribute.getKey(), attribute.getValue());
      }
      catch (IllegalArgumentException e)
      {
        // transformerFactories may not support attribute
        if ( sb != null )
        {
          sb.append("Cannot set attribute '" + attribute.getKey() + "' on TransformerFactory '"
                    + getJaxpImplementationInfo(transformerFactory.getClass()) + "'!\n");
        }
      }
    }

  }

  /**
   * Do implement any {@link SAXTransformerFactory} usage either by using this call or by yourself by setting features!
   * <p>
   * Features currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * </ul>
   * Attributes currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_DTD} to an empty string
   * <li>setting {@link XMLConstants#ACCESS_EXTERNAL_STYLESHEET} to an empty string
   * </ul>
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(SAXTransformerFactory factory) // NOSONAR
  {
    protectSaxTransformerFactory(null, factory);
  }

  private static void protectSaxTransformerFactory(StringBuilder sb, SAXTransformerFactory saxTransformerFactory)
  {
    if ( saxTransformerFactory == null )
    {
      return;
    }

    for ( Entry<String, Boolean> feature : SAX_TRANSFORMER_FACTORY_FEATURES.entrySet() )
    {
      try
      {
        saxTransformerFactory.setFeature(feature.getKey(), feature.getValue());
      }
      catch (TransformerConfigurationException e)
      {
        // saxTransformerFactory may not support feature
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on SAXTransformerFactory '"
                    + getJaxpImplementationInfo(saxTransformerFactory.getClass()) + "'!\n");
        }
      }
    }

    for ( Entry<String, Object> attribute : SAX_TRANSFORMER_FACTORY_ATTRIBUTES.entrySet() )
    {
      try
      {
        saxTransformerFactory.setAttribute(attribute.getKey(), attribute.getValue());
      }
      catch (IllegalArgumentException e)
      {
        // saxTransformerFactory may not support attribute
        if ( sb != null )
        {
          sb.append("Cannot set attribute '" + attribute.getKey() + "' on SAXTransformerFactory '"
                    + getJaxpImplementationInfo(saxTransformerFactory.getClass()) + "'!\n");
        }
      }
    }

  }

  /**
   * Do implement any {@link SAXParserFactory} usage either by using this call or by yourself by setting features!
   * <p>
   * Features currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * <li>setting '{@value #DISALLOW_DOCTYPE_DECL_FEATURE}' to {@code true}
   * <li>setting '{@value #EXTERNAL_GENERAL_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #EXTERNAL_PARAMETER_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #LOAD_EXTERNAL_DTD_FEATURE}' to {@code false}
   * </ul>
   * In addition {@link SAXParserFactory#setXIncludeAware(boolean)} will be set to {@code false} automatically.
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(SAXParserFactory factory) // NOSONAR
  {
    protectSaxParserFactory(null, factory);
  }

  private static void protectSaxParserFactory(StringBuilder sb, SAXParserFactory saxParserFactory)
  {
    if ( saxParserFactory == null )
    {
      return;
    }

    for ( Entry<String, Boolean> feature : SAX_PARSER_FACTORY_FEATURES.entrySet() )
    {
      try
      {
        saxParserFactory.setFeature(feature.getKey(), feature.getValue());
      }
      catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e)
      {
        // saxParsers may not support feature
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on SAXParserFactory '"
                    + getJaxpImplementationInfo(saxParserFactory.getClass()) + "'!\n");
        }
      }
    }
    // Applied after the feature loop, whichever features were rejected.
    saxParserFactory.setXIncludeAware(false);
  }

  /**
   * Do implement any {@link XMLReader} usage either by using this call or by yourself by setting features!
   * <p>
   * Features currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * <li>setting '{@value #DISALLOW_DOCTYPE_DECL_FEATURE}' to {@code true}
   * <li>setting '{@value #EXTERNAL_GENERAL_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #EXTERNAL_PARAMETER_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #LOAD_EXTERNAL_DTD_FEATURE}' to {@code false}
   * </ul>
   *
   * @param reader to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectReaderAgainstXXE(XMLReader reader) // NOSONAR
  {
    protectXMLReader(null, reader);
  }

  private static void protectXMLReader(StringBuilder sb, XMLReader xmlReader)
  {
    if ( xmlReader == null )
    {
      return;
    }
    for ( Entry<String, Boolean> feature : XML_READER_FEATURES.entrySet() )
    {
      try
      {
        xmlReader.setFeature(feature.getKey(), feature.getValue());
      }
      catch (SAXNotSupportedException | SAXNotRecognizedException e)
      {
        // the reader may not support the feature
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on XMLReader '"
                    + getJaxpImplementationInfo(xmlReader.getClass()) + "'!\n");
        }
      }
    }
  }

  /**
   * Do implement any {@link DocumentBuilderFactory} usage either by using this call or by yourself by setting features
   * and attributes!
   * <p>
   * Features currently set, in order to avoid XXE attacks:
   * <ul>
   * <li>setting {@link XMLConstants#FEATURE_SECURE_PROCESSING} to {@code true}
   * <li>setting '{@value #DISALLOW_DOCTYPE_DECL_FEATURE}' to {@code true}
   * <li>setting '{@value #EXTERNAL_GENERAL_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #EXTERNAL_PARAMETER_ENTITIES_FEATURE}' to {@code false}
   * <li>setting '{@value #LOAD_EXTERNAL_DTD_FEATURE}' to {@code false}
   * </ul>
   * In addition {@link DocumentBuilderFactory#setXIncludeAware(boolean)} and
   * {@link DocumentBuilderFactory#setExpandEntityReferences(boolean)} will be set to {@code false} automatically.
   *
   * @param factory to be processed
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features are set!
  public static void protectFactoryAgainstXXE(DocumentBuilderFactory factory) // NOSONAR
  {
    protectDocumentBuilderFactory(null, factory);
  }

  private static void protectDocumentBuilderFactory(StringBuilder sb, DocumentBuilderFactory documentBuilderFactory)
  {
    if ( documentBuilderFactory == null )
    {
      return;
    }

    for ( Entry<String, Boolean> feature : DOCUMENT_BUILDER_FACTORY_FEATURES.entrySet() )
    {
      try
      {
        documentBuilderFactory.setFeature(feature.getKey(), feature.getValue());
      }
      catch (ParserConfigurationException e)
      {
        // the factory may not support the feature; this case we do not want to fail, but just to log
        if ( sb != null )
        {
          sb.append("Cannot set feature '" + feature.getKey() + "' on DocumentBuilderFactory '"
                    + getJaxpImplementationInfo(documentBuilderFactory.getClass()) + "'!\n");
        }
      }
    }

    // Some DocumentBuilderFactory implementations throw UnsupportedOperationException here; it is
    // recorded like a rejected feature and the remaining setup continues.
    try
    {
      documentBuilderFactory.setXIncludeAware(false);
    }
    catch (UnsupportedOperationException e)
    {
      // not all factories support XIncludeAwareness; this case we do not want to fail, but just to log
      if ( sb != null )
      {
        sb.append("Setting of 'XIncludeAwareness' is not supported for DocumentBuilderFactory '"
                  + getJaxpImplementationInfo(documentBuilderFactory.getClass()) + "'!\n");
      }
    }
    // Entity reference nodes are kept in the DOM rather than replaced by their expansion.
    documentBuilderFactory.setExpandEntityReferences(false);

  }

  /**
   * Tests whether DOCTYPE Declarations are allowed by using the {@code factory}.
   *
   * @return {@code true} if the {@code DocumentBuilderFactory} is not configured to disallow DOCTYPE declarations
   * @throws ParserConfigurationException if either the feature is not supported by the current implementation, or the
   *           feature could not be resolved (e.g. cannot be requested)
   */
  public static boolean isDoctypeDeclarationAllowed(DocumentBuilderFactory factory) throws ParserConfigurationException
  {
    // Reports the factory's current setting wherever it came from. A ParserConfigurationException
    // from an implementation that does not know the feature propagates to the caller.
    return !factory.getFeature(DISALLOW_DOCTYPE_DECL_FEATURE);
  }

  /**
   * Allow DOCTYPE declarations with the {@code factory} by setting '{@value #DISALLOW_DOCTYPE_DECL_FEATURE}' to
   * {@code false}.
   * <p>
   * Using this call overrules the corresponding setting of
   * {@link SecurityUtils#protectFactoryAgainstXXE(DocumentBuilderFactory)}.
   *
   * @param factory A {@link DocumentBuilderFactory} which will allow DOCTYPE declarations after execution of this
   *          function
   */
  @SuppressWarnings("squid:S2755") // this is an utility class to prevent XXE; here XXE vector features could be set
                                   // very controlled and by default are avoided!
  public static void enableDoctypeDeclarations(DocumentBuilderFactory factory) // NOSONAR
  {
    enableDoctypeDeclarations(null, factory);
  }

  /**
   * The public entry point always passes a null builder, so an unsupported feature is silently
   * ignored there.
   */
  private static void enableDoctypeDeclarations(StringBuilder sb, DocumentBuilderFactory documentBuilderFactory)
  {
    try
    {
      // This must run after protectFactoryAgainstXXE, which sets the same feature back to true.
      // Only this feature changes; the external entity and external DTD features keep their
      // values.
      documentBuilderFactory.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, false);
    }
    catch (ParserConfigurationException e)
    {
      // the factory may not support the feature; this case we do not want to fail, but just to log
      if ( sb != null )
      {
        sb.append("Cannot set feature '" + DISALLOW_DOCTYPE_DECL_FEATURE + "' on DocumentBuilderFactory '"
                  + getJaxpImplementationInfo(documentBuilderFactory.getClass()) + "'!\n");
      }
    }
  }

  /**
   * Returns the entity expansion limit in use.
   *
   * @return the value of the system property '{@value #ORACLE_RUNTIME_ENTITY_EXPANSION_LIMIT_KEY}', or
   *         {@value #DEFAULT_ORACLE_JDK_ENTITY_EXPANSION_LIMIT} if it is missing or not a number
   */
  public static int getJAXPEntityExpansionLimit()
  {
    // The value is read once during class initialization; later changes to the system property are
    // not seen.
    return entityExpansionLimit;
  }

  private static String getJaxpImplementationInfo(Class<?> componentClass) // NOSONAR
  {
    try
    {
      // Classes loaded by the bootstrap class loader have no code source, hence the separate
      // message.
      CodeSource source = componentClass.getProtectionDomain().getCodeSource();
      if ( source == null )
      {
        return MessageFormat.format("{0} [no code source]", componentClass.getName());
      }
      return MessageFormat.format("{0} [loaded from {1}]", componentClass.getName(), source.getLocation());
    }
    catch (SecurityException ex)
    { // NOSONAR
      // A security manager can forbid getProtectionDomain; the class name is still reported.
      return MessageFormat.format("{0} [loaded from <UNAVAILABLE>]", componentClass.getName());
    }
  }

  protected static boolean checkForExternalEntityExpansionPrevention(DocumentBuilderFactory factory) throws IOException // NOSONAR
  {

    // first check for DOCTYPE declaration feature status
    try
    {
      // With DOCTYPE allowed the parse would not be refused, so the result has to be judged from
      // the parsed content instead of from an exception.
      if ( isDoctypeDeclarationAllowed(factory) )
      {
        return checkForExternalEntityExpansionPreventionDocDeclAllowed(factory);
      }
    }
    catch (ParserConfigurationException e)
    {
      // feature status unknown, continue with the regular check
    }

    try (InputStream is = SecurityUtils.class.getResourceAsStream("/xxe.xml"))
    { // NOSONAR

      final DocumentBuilder documentBuilder = factory.newDocumentBuilder();

      documentBuilder.setErrorHandler(new SecurityUtilsTransparentErrorHandler());

      // Success here means the document and its DOCTYPE were accepted, so the expected refusal did
      // not happen and the check fails.
      documentBuilder.parse(is);

      return false;

    }
    catch (FileNotFoundException ex)
    {
      // A FileNotFoundException during parsing shows the parser tried to open the target of the
      // external entity, so the check fails.
      return false;
    }
    catch (ParserConfigurationException | SAXException ex)
    {
      // Refusal is recognized by the feature URI appearing in the parse error message, which
      // depends on the parser's wording. Any other error means the check itself did not work.
      if ( (ex instanceof SAXParseException)
           && ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE) )
      {
        return true;
      }
      throw new IOException("checkForExternalEntityExpansionPrevention(DocumentBuilderFactory) does not work!", ex);
    }
  }

  protected static boolean checkForExternalEntityExpansionPreventionDocDeclAllowed(DocumentBuilderFactory factory) throws IOException // NOSONAR
  {

    try (InputStream is = SecurityUtils.class.getResourceAsStream("/xxe.xml"))
    { // NOSONAR


      final DocumentBuilder builder = factory.newDocumentBuilder();

      Document doc = builder.parse(is);

      String content = doc.getElementsByTagName("foo").item(0).getTextContent();

      // An empty text for foo means the entity reference was not replaced. Only the first foo
      // element in document order is examined.
      return "".equals(content);

    }
    catch (FileNotFoundException ex)
    {
      return false;
    }
    catch (DOMException | ParserConfigurationException | SAXException ex)
    {
      throw new IOException("checkForExternalEntityExpansionPreventionDocDeclAllowed(DocumentBuilderFactory) does not work!",
                            ex);
    }
  }

  protected static boolean checkForExternalEntityExpansionPrevention(SAXParserFactory factory) throws IOException // NOSONAR
  {
    try (InputStream is = SecurityUtils.class.getResourceAsStream("/xxe.xml"))
    { // NOSONAR

      final SaxParserHandler handler = new SaxParserHandler();
      factory.newSAXParser().parse(is, handler);

      // If the last element seen is not foo, the document was not read as expected and nothing can
      // be concluded from its value.
      if ( !"foo".equals(handler.getLastTagName()) )
      {
        throw new IOException("checkForExternalEntityExpansionPrevention(SAXParserFactory) does not work!");
      }

      // The text "xxe" inside foo is taken as proof that the external entity was resolved.
      return !"xxe".equals(handler.getLastTagValue());

    }
    catch (FileNotFoundException ex)
    {
      return false;
    }
    catch (SAXException | IOException | ParserConfigurationException ex)
    {
      // The DOCTYPE refusal counts as passing; any other SAX, I/O or configuration error makes the
      // check inconclusive.
      if ( (ex instanceof SAXException)
           && ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE) )
      {
        return true;
      }
      throw new IOException("checkForExternalEntityExpansionPrevention(SAXParserFactory) does not work!", ex);
    }

  }

  protected static boolean checkForExternalEntityExpansionPrevention(XMLReader reader) throws IOException // NOSONAR
  {

    try (InputStream is = SecurityUtils.class.getResourceAsStream("/xxe.xml"))
    { // NOSONAR

      final SaxParserHandler handler = new SaxParserHandler();
      // The handler serves as both content and error handler, so errors reported during the parse
      // reach it as well.
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);

      reader.parse(new InputSource(is));

      if ( !"foo".equals(handler.getLastTagName()) )
      {
        throw new IOException("checkForExternalEntityExpansionPrevention(SAXParserFactory) check does not work!");
      }

      return !"xxe".equals(handler.getLastTagValue());

    }
    catch (FileNotFoundException ex)
    {
      return false;
    }
    catch (SAXException ex)
    {
      if ( (ex instanceof SAXException)
           && ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE) )
      {
        return true;
      }
      throw new IOException("checkForExternalEntityExpansionPrevention(SAXParserFactory) check does not work!", ex);
    }

  }

  protected static boolean checkForExternalEntityExpansionPrevention(XMLInputFactory factory) throws IOException // NOSONAR
  {
    // The judgement is delegated to the stream reader check; an error while creating the reader
    // makes the check inconclusive.
    try (InputStream xxeStream = SecurityUtils.class.getResourceAsStream("/xxe.xml");)
    { // NOSONAR
      XMLStreamReader reader = factory.createXMLStreamReader(xxeStream);
      return checkForExternalEntityExpansionPrevention(reader);
    }
    catch (XMLStreamException ex)
    {
      throw new IOException("checkForExternalEntityExpansionPrevention(XMLInputFactory) check does not work!", ex);
    }
  }

  protected static boolean checkForExternalEntityExpansionPrevention(XMLStreamReader reader) throws IOException
  {
    String tagName = "";
    String content = "";
    int eventType;
    try
    {
      while (reader.hasNext())
      {
        eventType = reader.next();
        if ( eventType == XMLEvent.START_ELEMENT )
        { // NOSONAR

          tagName = reader.getName().getLocalPart();
          // getElementText consumes the element up to its end tag and throws an XMLStreamException
          // if the element has child elements, so every element met before foo must hold text
          // only.
          content = reader.getElementText();

          if ( "foo".equals(tagName) )
          {
            return !"xxe".equals(content);
          }
        }
      }
      // The stream ended without a foo element, so the check cannot decide.
      throw new IOException("checkForExternalEntityExpansionPrevention(XMLStreamReader) check does not work!");
    }
    catch (XMLStreamException ex)
    {
      // A nested FileNotFoundException whose message names xxe shows the reader tried to load the
      // external entity, so the check fails. Any other stream error naming xxe is taken as a
      // refusal to resolve it, so the check passes. The order of these two tests matters, since
      // the first case would also match the second.
      if ( ex.getNestedException() instanceof FileNotFoundException && ex.getMessage().contains("xxe") )
      {
        return false;
      }
      else if ( (ex instanceof XMLStreamException) && ex.getMessage().contains("xxe") )
      {
        return true;
      }
      throw new IOException("checkForExternalEntityExpansionPrevention(XMLStreamReader) check does not work!", ex);
    }
  }

  /**
   * Checks, if {@code factory} is configured correctly to avoid any external schema access
   *
   * @return {@code true} if the factory refused the access to an external schema, {@code false} otherwise
   * @throws IOException if the check itself fails
   */
  public static boolean checkForExternalSchemaAccessPrevention(SchemaFactory factory) throws IOException // NOSONAR
  {
    try (InputStream is = SecurityUtils.class.getResourceAsStream("/externalSchema.xsd"))
    { // NOSONAR
      factory.newSchema(new StreamSource(is));
    }
    catch (SAXException ex)
    {
      // An error naming the accessExternal property shows the factory refused to fetch the
      // external schema.
      if ( ex.getMessage().contains("accessExternal") )
      {
        return true;
      }
      else if ( ex.getMessage().contains("xml:lang") )
      {
        // Errors naming these references are counted as a failed check, not as a refusal; any
        // other message makes the check inconclusive.
        return false;
      }
      else if ( ex.getMessage().contains("pol:EvaluatedValidationPolicyType") )
      {
        return false;
      }
      else if ( ex.getMessage().contains("xxe:ExternalSchemaElementType") )
      {
        return false;
      }
      else
      {
        throw new IOException("checkForExternalSchemaAccess(SchemaFactory) check does not work!", ex);
      }
    }
    // newSchema succeeded, so the external schema was not refused.
    return false;
  }

  /**
   * Checks whether the entity expansion limit configured for the {@code factory} takes effect.
   *
   * @return {@code true} if parsing a document exceeding the limit is aborted by the {@code factory}'s parser
   */
  protected static boolean checkForEntityExpansionLimit(DocumentBuilderFactory factory) throws IOException // NOSONAR
  {
    // The document is sized from the limit read during class initialization, so the check tests
    // that same limit.
    String entityExpansionLimitExceedingXML = createEntityExpansionLimitExceedingXML(entityExpansionLimit);
    try (InputStream is = new ByteArrayInputStream(entityExpansionLimitExceedingXML.getBytes(StandardCharsets.UTF_8)))
    { // NOSONAR


      DocumentBuilder builder;
      builder = factory.newDocumentBuilder();

      builder.parse(is);

      // Reaching here means the document was fully expanded, so the limit did not take effect.
      return false;
    }
    catch (SAXException | ParserConfigurationException ex)
    {
      // A refused expansion is recognized only by the wording of the parser message, which depends
      // on the locale, so both an English and a German form are matched. Any other SAXException,
      // and any ParserConfigurationException, means the check could not decide and is turned into
      // an IOException.
      if ( (ex instanceof SAXException) && (ex.getMessage().contains("limit")
                                            || ex.getMessage().contains("Grenzwert")) )
      {
        return true;
      }
      throw new IOException("checkForEntityExpansionLimit(DocumentBuilderFactory) check does not work!", ex);
    }
  }

  private static String createEntityExpansionLimitExceedingXML(int limit) // NOSONAR
  {
    // each entity references the previous one twice, so the last one expands to 2^maxRows characters

    StringBuilder sb = new StringBuilder();

    sb.append("<?xml version=\"1.0\"?>\n");
    sb.append("<!DOCTYPE lolz [\n");
    sb.append(" <!ENTITY lol \"a\">\n");
    sb.append(" <!ELEMENT lolz (#PCDATA)>\n");
    sb.append(" <!ENTITY lol1 \"&lol;&lol;\">");

    // The number of doubling levels is the smallest n with 2^n >= limit. With the default 64000,
    // log2 gives about 15.97, so maxRows is 16 and the top reference expands to 65536 characters,
    // just over the limit.
    int maxRows = (int) Math.ceil(Math.log(limit) / Math.log(2));

    // Levels start at 2 because lol1 is written above. Each level N is declared as two references
    // to level N-1, so entity lolN stands for 2^N copies of "a".
    for ( int rows = 2 ; rows <= maxRows ; ++rows )
    {
      sb.append("\n <!ENTITY lol");
      sb.append(rows);
      sb.append(" \"");
      for ( int cnt = 1 ; cnt <= 2 ; ++cnt )
      {
        sb.append("&lol");
        sb.append(rows - 1);
        sb.append(";");
      }
      sb.append("\">");
    }
    // Only the top level is referenced from the document body, so the whole expansion happens when
    // the parser resolves this one reference.
    sb.append("\n]>\n<lolz>&lol");
    sb.append(maxRows);
    sb.append(";</lolz>");

    return sb.toString();
  }

}
