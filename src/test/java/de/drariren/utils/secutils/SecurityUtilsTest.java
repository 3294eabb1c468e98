/*
 * Tests the XML hardening library through its two entry points, SecurityUtils and
 * SecurityUtilsFactory, using small in-memory documents and files written to a per-test temporary
 * directory. Most tests first show that a protected object parses a harmless document, then that a
 * hostile one is refused or left unexpanded, and last that a plain JAXP object fails the same
 * check. Hostile input comes from externalReferences(), whose references all point at missing
 * files, so a FileNotFoundException shows that a parser tried to read one. Only the class-load
 * test swaps a global, System.err, and it restores it before asserting.
 */
package de.drariren.utils.secutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * One test for each job of the library, then the rules and error paths the jobs rest on.
 */
class SecurityUtilsTest
{
  /**
   * This is a feature name of the JDK's built-in Xerces parser. The tests expect every refused
   * DOCTYPE to raise a SAXParseException whose message names it, which tells that refusal apart
   * from other parse errors.
   */
  private static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

  /**
   * JUnit injects a fresh temporary directory for each test method, so files and URIs built from
   * it are never shared between tests.
   */
  @TempDir
  Path dir;

  /**
   * Encodes the text as UTF-8 bytes, so the parser reads a byte stream and detects the encoding
   * itself, as it would for a file.
   */
  private static InputStream stream(String xml)
  {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Gives the jar or class directory a class was loaded from; the class-load test builds its class
   * path from three such locations.
   */
  private static URL location(Class<?> type)
  {
    return type.getProtectionDomain().getCodeSource().getLocation();
  }

  /**
   * A document whose external DTD, external entity and external parameter entity all name missing files, so reading
   * any of them raises FileNotFoundException.
   */
  private String externalReferences()
  {
    // toUri makes each path an absolute file: URI, so resolution does not depend on the working
    // directory. The parameter entity is used inside the internal subset, so a parser that expands
    // it reads a file before any content.
    return "<!DOCTYPE foo SYSTEM '" + dir.resolve("missing.dtd").toUri() + "' [\n"
           + " <!ENTITY xxe SYSTEM '" + dir.resolve("missing.txt").toUri() + "'>\n"
           + " <!ENTITY % param SYSTEM '" + dir.resolve("missing.ent").toUri() + "'>\n"
           + " %param;\n]>\n<foo>&xxe;</foo>";
  }

  // job 1
  @Test
  void classLoadSelfCheckPassesAllFiveChecks() throws Exception
  {
    // A loader of its own runs the static block once more, with a fresh slf4j writing to the captured stream.
    URL[] urls = { location(SecurityUtils.class), location(LoggerFactory.class), location(SimpleLogger.class) };
    // Kept so that the finally block can restore the real stream.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // With the platform loader as parent, the application class path is never consulted, so
    // SecurityUtils and slf4j load afresh from these URLs instead of reusing classes already
    // initialised.
    try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
    {
      // Autoflush sends each log line to the buffer as it is written.
      System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
      // Passing true initialises the class at once, which runs its static block while output is
      // captured.
      Class.forName(SecurityUtils.class.getName(), true, loader);
    }
    finally
    {
      // Restored in finally so that a failed load does not leave later output going into the
      // buffer.
      System.setErr(err);
    }
    String text = log.toString(StandardCharsets.UTF_8);
    // Echoes the captured log to the real stream so it stays visible in the test output.
    err.print(text);
    // A limit of -1 keeps trailing empty strings, so an occurrence at the very end still counts.
    // Text holding the marker five times splits into six pieces, and six minus one gives 5.
    assertEquals(5, text.split(": passed\\.", -1).length - 1, text);
    assertFalse(text.contains("failed!"), text);
    // Rejects any parser error line printed while the checks run, even when every check reports
    // success.
    assertFalse(text.contains("[Fatal Error]"), text);
  }

  // job 2
  @Test
  void documentBuilderFactoryParsesPlainDocumentsAndRefusesDoctype() throws Exception
  {
    DocumentBuilderFactory factory = SecurityUtilsFactory.newDocumentBuilderFactory();
    // Parses a document without a DOCTYPE first, so the refusal below cannot come from a factory
    // that parses nothing.
    assertEquals("text", factory.newDocumentBuilder().parse(stream("<a>text</a>")).getDocumentElement().getTextContent());
    SAXParseException ex = assertThrows(SAXParseException.class,
                                        () -> factory.newDocumentBuilder().parse(stream(externalReferences())));
    assertTrue(ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE));

    // A fresh factory fails the check until protectFactoryAgainstXXE is applied, so the check
    // judges the factory's settings and not where it came from.
    DocumentBuilderFactory plain = DocumentBuilderFactory.newInstance();
    assertFalse(SecurityUtils.checkForExternalEntityExpansionPrevention(plain));
    SecurityUtils.protectFactoryAgainstXXE(plain);
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(plain));
  }

  // job 3
  @Test
  void enabledDoctypeParsesButLeavesExternalReferencesUnread() throws Exception
  {
    DocumentBuilderFactory factory = SecurityUtilsFactory.newDocumentBuilderFactory();
    assertFalse(SecurityUtils.isDoctypeDeclarationAllowed(factory));
    SecurityUtils.enableDoctypeDeclarations(factory);
    assertTrue(SecurityUtils.isDoctypeDeclarationAllowed(factory));

    String internal = "<!DOCTYPE a [<!ENTITY e 'internal'>]><a>text</a>";
    assertEquals("text", factory.newDocumentBuilder().parse(stream(internal)).getDocumentElement().getTextContent());
    String xml = externalReferences();
    // The root foo is reached without error, which means none of the three missing files was
    // opened; the plain factory below fails on the very same text.
    assertEquals("foo", factory.newDocumentBuilder().parse(stream(xml)).getDocumentElement().getTagName());
    // a plain factory does read them
    assertThrows(FileNotFoundException.class, () -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream(xml)));
  }

  // job 4
  @Test
  void saxParserFactoryParsesPlainDocumentsAndPreventsXxe() throws Exception
  {
    SAXParserFactory factory = SecurityUtilsFactory.newSaxParserFactory();
    // One handler is reused for both documents, and its last-tag fields are read after each parse.
    SaxParserHandler handler = new SaxParserHandler();
    factory.newSAXParser().parse(stream("<a>text</a>"), handler);
    assertEquals("text", handler.getLastTagValue());
    // text in several chunks is joined, and whitespace after the closing tag is not the element's value
    factory.newSAXParser().parse(stream("<a><b>x&amp;y</b>\n</a>"), handler);
    assertEquals("b", handler.getLastTagName());
    assertEquals("x&y", handler.getLastTagValue());
    SAXParseException ex = assertThrows(SAXParseException.class,
                                        () -> factory.newSAXParser().parse(stream(externalReferences()), handler));
    assertTrue(ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE));

    SAXParserFactory plain = SAXParserFactory.newInstance();
    assertFalse(SecurityUtils.checkForExternalEntityExpansionPrevention(plain));
  }

  // job 5
  @Test
  void xmlReaderParsesPlainDocumentsAndPreventsXxe() throws Exception
  {
    XMLReader reader = SecurityUtilsFactory.newXmlReader();
    SaxParserHandler handler = new SaxParserHandler();
    reader.setContentHandler(handler);
    reader.parse(new InputSource(new StringReader("<a>text</a>")));
    assertEquals("text", handler.getLastTagValue());
    SAXParseException ex = assertThrows(SAXParseException.class,
                                        () -> reader.parse(new InputSource(stream(externalReferences()))));
    assertTrue(ex.getMessage().contains(DISALLOW_DOCTYPE_DECL_FEATURE));

    // A reader from an unconfigured parser must fail the check.
    XMLReader plain = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    assertFalse(SecurityUtils.checkForExternalEntityExpansionPrevention(plain));
  }

  // SAX parsers keep external references unread once DOCTYPE is allowed again
  @Test
  void saxParsersWithEnabledDoctypeLeaveExternalReferencesUnread() throws Exception
  {
    String xml = externalReferences();
    SAXParserFactory factory = SecurityUtilsFactory.newSaxParserFactory();
    // With the library's DOCTYPE refusal switched off, the entities must still stay unread. The
    // empty value for foo shows that &xxe; added nothing, and no FileNotFoundException shows that
    // no missing file was opened.
    factory.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, false);
    SaxParserHandler handler = new SaxParserHandler();
    factory.newSAXParser().parse(stream(xml), handler);
    assertEquals("", handler.getLastTagValue());

    XMLReader reader = SecurityUtilsFactory.newXmlReader();
    reader.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, false);
    handler = new SaxParserHandler();
    reader.setContentHandler(handler);
    reader.parse(new InputSource(stream(xml)));
    assertEquals("", handler.getLastTagValue());
  }

  // job 6
  @Test
  void staxRefusesEntitiesAndReadsFiles() throws Exception
  {
    XMLInputFactory factory = SecurityUtilsFactory.newXmlInputFactory();
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(factory));
    // without DTD support not even an internal entity is expanded
    String internal = "<!DOCTYPE foo [<!ENTITY xxe 'xxe'>]><foo>&xxe;</foo>";
    // The check is also applied to a stream reader over a document with an internal entity, and
    // the test expects it to pass.
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(factory.createXMLStreamReader(stream(internal))));
    // external entities stay off where DTD support is switched on again
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
    // The factory must still pass once SUPPORT_DTD is back on, so the check cannot rest on DTD
    // support alone.
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(factory));

    XMLInputFactory plain = XMLInputFactory.newInstance();
    assertFalse(SecurityUtils.checkForExternalEntityExpansionPrevention(plain));

    File plainFile = Files.writeString(dir.resolve("plain.xml"), "<a>text</a>").toFile();
    XMLStreamReader reader = SecurityUtils.protectFileAgainstXXE(plainFile);
    // nextTag skips to the start tag of a, and getElementText then reads up to its end tag.
    reader.nextTag();
    assertEquals("text", reader.getElementText());
    // closing the reader releases the file
    reader.close();
    // On Linux each entry under /proc/self/fd links to a file the process holds open.
    // Canonicalising resolves the link, so a match would mean the file is still open.
    for ( File fd : new File("/proc/self/fd").listFiles() )
    {
      assertNotEquals(plainFile.getCanonicalFile(), fd.getCanonicalFile());
    }
    File xxeFile = Files.writeString(dir.resolve("xxe.xml"), "<!DOCTYPE foo [<!ENTITY xxe SYSTEM '"
                                                             + dir.resolve("missing.txt").toUri()
                                                             + "'>]><foo>&xxe;</foo>").toFile();
    // A file holding an external entity still yields a reader that passes the check.
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(SecurityUtils.protectFileAgainstXXE(xxeFile)));

    // Null in gives null out, while a file that does not exist raises FileNotFoundException.
    assertNull(SecurityUtils.protectFileAgainstXXE(null));
    assertThrows(FileNotFoundException.class, () -> SecurityUtils.protectFileAgainstXXE(dir.resolve("none.xml").toFile()));
  }

  // job 7
  @Test
  void transformerFactoriesRefuseExternalStylesheets() throws Exception
  {
    // The included stylesheet exists, and the plain factory compiles the stylesheet that includes
    // it. A later failure therefore cannot be blamed on the include itself.
    Path included = Files.writeString(dir.resolve("included.xsl"),
                                     "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>");
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:include href='"
                 + included.toUri() + "'/></xsl:stylesheet>";
    TransformerFactory plain = TransformerFactory.newInstance();
    plain.newTransformer(new StreamSource(new StringReader(xsl)));

    TransformerFactory factory = SecurityUtilsFactory.newTransformerFactory();
    // Covers a factory created outside the library and hardened afterwards; the cast holds for the
    // JDK's default TransformerFactory.
    SAXTransformerFactory saxFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
    SecurityUtils.protectFactoryAgainstXXE(saxFactory);
    for ( TransformerFactory protectedFactory : new TransformerFactory[] { factory, saxFactory } )
    {
      assertTrue(protectedFactory.getFeature(XMLConstants.FEATURE_SECURE_PROCESSING));
      // Under JAXP an empty access list allows no protocol, so no external DTD can be fetched.
      assertEquals("", protectedFactory.getAttribute(XMLConstants.ACCESS_EXTERNAL_DTD));
      TransformerConfigurationException ex = assertThrows(TransformerConfigurationException.class,
                                                          () -> protectedFactory.newTransformer(new StreamSource(new StringReader(xsl))));
      // Compiling must fail on the xsl:include, with a message that names the stylesheet access
      // property.
      assertTrue(ex.getMessage().contains("accessExternalStylesheet"));
    }
  }

  // job 8
  @Test
  void schemaFactoryRefusesExternalSchemas() throws Exception
  {
    // The library's schema factory must pass and an unconfigured W3C factory must fail.
    assertTrue(SecurityUtils.checkForExternalSchemaAccessPrevention(SecurityUtilsFactory.newSchemaFactory()));
    assertFalse(SecurityUtils.checkForExternalSchemaAccessPrevention(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)));
  }

  // job 9
  @Test
  void validatorRefusesExternalDtdAndSchema() throws Exception
  {
    Path dtd = Files.writeString(dir.resolve("a.dtd"), "<!ELEMENT a (#PCDATA)>");
    Path xsd = Files.writeString(dir.resolve("a.xsd"),
                                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:string'/></xs:schema>");
    String root = "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='" + xsd.toUri()
                  + "'>text</a>";
    // Each case pairs a document with the access property its refusal must name. The first reaches
    // a DTD through a DOCTYPE as well as the schema hint, and the second reaches only the schema
    // hint.
    String[][] cases = { { "<!DOCTYPE a SYSTEM '" + dtd.toUri() + "'>" + root, "accessExternalDTD" },
                         { root, "accessExternalSchema" } };
    for ( String[] xmlAndProperty : cases )
    {
      // a schema that takes the documents' own schema location hints
      Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema();
      // An unprotected validator from the same schema must accept the document, which shows that
      // the referenced files load and the document is valid.
      schema.newValidator().validate(new StreamSource(new StringReader(xmlAndProperty[0])));
      Validator validator = schema.newValidator();
      // Hardens only this new validator, not the one just used.
      SecurityUtils.protectFactoryAgainstXXE(validator);
      SAXException ex = assertThrows(SAXException.class,
                                     () -> validator.validate(new StreamSource(new StringReader(xmlAndProperty[0]))));
      assertTrue(ex.getMessage().contains(xmlAndProperty[1]), ex.getMessage());
    }
  }

  // job 10
  @Test
  void securePathnamesStayBelowTheirRoot() throws Exception
  {
    File root = dir.toFile();
    // sub/../x.xml normalises to x.xml directly under root, so it stays inside and comes back in
    // canonical form.
    assertEquals(new File(root, "x.xml").getCanonicalFile(), SecurityUtils.createSecurePathname(root, "sub/../x.xml"));
    // The one-argument form resolves against the working directory.
    assertEquals(new File("x.xml").getCanonicalFile(), SecurityUtils.createSecurePathname("x.xml"));
    assertTrue(SecurityUtils.isChildFileEntryOf(root, new File(root, "a/b")));

    // Each name leaves the root or equals it: ../x lands above root, while sub/.. and . resolve to
    // root itself, which is not a child, as isChildFileEntryOf(root, root) confirms.
    for ( String slip : new String[] { "../x", "sub/..", "." } )
    {
      IOException ex = assertThrows(IOException.class, () -> SecurityUtils.createSecurePathname(root, slip));
      assertEquals("Potential path-slip attack detected", ex.getMessage());
    }
    assertThrows(IOException.class, () -> SecurityUtils.createSecurePathname("../x.xml"));
    assertFalse(SecurityUtils.isChildFileEntryOf(root, root));

    // Null for either the root or the name yields null rather than an exception, and
    // isChildFileEntryOf answers false when either side is null.
    assertNull(SecurityUtils.createSecurePathname(null));
    assertNull(SecurityUtils.createSecurePathname(null, "x"));
    assertNull(SecurityUtils.createSecurePathname(root, null));
    assertFalse(SecurityUtils.isChildFileEntryOf(null, root));
    assertFalse(SecurityUtils.isChildFileEntryOf(root, null));
  }

  // job 11
  @Test
  void entityExpansionLimitIsReadAndEnforced() throws Exception
  {
    // Expects the jdk.xml.entityExpansionLimit system property, or 64000 when that property is
    // unset.
    assertEquals(Integer.getInteger("jdk.xml.entityExpansionLimit", 64000), SecurityUtils.getJAXPEntityExpansionLimit());
    assertTrue(SecurityUtils.checkForEntityExpansionLimit(DocumentBuilderFactory.newInstance()));

    DocumentBuilderFactory unlimited = DocumentBuilderFactory.newInstance();
    // In the JDK's processing limits, 0 means no limit, so the check must report false.
    unlimited.setAttribute("jdk.xml.entityExpansionLimit", "0");
    assertFalse(SecurityUtils.checkForEntityExpansionLimit(unlimited));
    // a refused DOCTYPE tells nothing of the limit
    assertThrows(IOException.class, () -> SecurityUtils.checkForEntityExpansionLimit(SecurityUtilsFactory.newDocumentBuilderFactory()));
  }

  // job 12
  @Test
  void packageLevelChecksJudgeDoctypeAllowedFactoriesAndRaiseWhereUndecided() throws Exception
  {
    DocumentBuilderFactory factory = SecurityUtilsFactory.newDocumentBuilderFactory();
    SecurityUtils.enableDoctypeDeclarations(factory);
    // with DOCTYPE allowed the check hands on to checkForExternalEntityExpansionPreventionDocDeclAllowed
    assertTrue(SecurityUtils.checkForExternalEntityExpansionPrevention(factory));
    // An unconfigured factory fails the check for factories that allow DOCTYPE when it is called
    // directly.
    assertFalse(SecurityUtils.checkForExternalEntityExpansionPreventionDocDeclAllowed(DocumentBuilderFactory.newInstance()));

    // This reader's root is bar, not foo. The test expects the check to raise IOException instead
    // of returning a result.
    XMLStreamReader noFoo = XMLInputFactory.newInstance().createXMLStreamReader(stream("<bar>text</bar>"));
    assertThrows(IOException.class, () -> SecurityUtils.checkForExternalEntityExpansionPrevention(noFoo));
  }
}
