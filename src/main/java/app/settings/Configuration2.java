package app.settings;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Implementations return null when a path selects nothing. CompositeConfiguration instead throws
 * UnsupportedOperationException when no layer has a value.
 */
public interface Configuration2 {
  /**
   * Returns the whole document as string.
   */
  String getXml();

  /**
   * Returns a node (or value) as boolean.
   */
  Boolean getBoolean(String xpath);

  /**
   * Returns a node (or value) as long.
   */
  Long getLong(String xpath);

  /**
   * Returns a node as string.
   */
  String getXmlNode(String xpath);

  /**
   * Returns a node (or value) as string.
   */
  String getString(String xpath);

  /**
   * Returns a node (or value) as integer.
   */
  Integer getInteger(String xpath);

  /**
   * Returns the document as a DOM object.
   */
  Document getDocument();

  /**
   * Returns all nodes matching the xpath expression as string list. First argument must return a
   * context-node.
   */
  List<String> getStrings(String xpathContext, String xpathSelect);
}
