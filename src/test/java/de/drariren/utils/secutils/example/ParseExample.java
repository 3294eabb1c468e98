package de.drariren.utils.secutils.example;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;

import de.drariren.utils.secutils.SecurityUtils;
import de.drariren.utils.secutils.SecurityUtilsFactory;
import de.drariren.utils.secutils.SecurityUtilsTransparentErrorHandler;

/**
 * Example caller of the library: parses one XML file below the working directory in a secure manner and prints its
 * root element's name and text.
 */
public class ParseExample
{
  /**
   * Parses the XML file named by the only argument, relative to the working directory.
   *
   * @param args the file name
   */
  public static void main(String[] args)
  {
    if ( args.length != 1 )
    {
      System.err.println("Usage: ParseExample <xml file below the working directory>");
      System.exit(1);
    }
    try
    {
      File file = SecurityUtils.createSecurePathname(args[0]);
      DocumentBuilder builder = SecurityUtilsFactory.newDocumentBuilderFactory().newDocumentBuilder();
      builder.setErrorHandler(new SecurityUtilsTransparentErrorHandler());
      Element root = builder.parse(file).getDocumentElement();
      System.out.println(root.getTagName() + ": " + root.getTextContent());
    }
    catch (Exception ex)
    {
      System.out.println(ex.getMessage());
      System.exit(1);
    }
  }
}
