/*
 * Wraps a parsed XML DOM and answers typed lookups with XPath queries evaluated from the root
 * element, reading the selected node's value. The two-stream constructor parses first, then
 * applies JSON override blocks, each changing node values only when all of its listed Android
 * system properties match. Serialization backs the XML getters. submitLicenseInfo sends a copy of
 * the document, with the password removed and device details added, gzipped and Base64-encoded, to
 * a license service.
 */
package app.settings;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Base64;

import licensing.soap.LicenseClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A configuration backed by an XML document, optionally adjusted by JSON overrides that apply
 * when the device's system properties match.
 */
public class XmlConfiguration implements Configuration2 {
  /**
   * The live DOM: getDocument hands it out as is, so changes made through it show in later lookups
   * and getXml.
   */
  Document document;
  XPathFactory xPathFactory;

  public XmlConfiguration(InputStream inputStream, InputStream transformInputStream)
      throws ParserConfigurationException, SAXException, IOException, JSONException {

    this(inputStream);
    if (transformInputStream == null)
      return;

    // The \A delimiter makes next() return the whole stream as one token; an empty stream makes it
    // throw NoSuchElementException. Expected shape: an array of blocks, each with a properties
    // object and a settings array of path/value pairs.
    JSONArray jCfgTransform = new JSONArray(
        new Scanner(transformInputStream).useDelimiter("\\A").next());

    // Matching blocks apply in array order, so a later block overwrites an earlier one at the same
    // path.
    for (int i = 0; i < jCfgTransform.length(); i++) {
      JSONObject overrides = jCfgTransform.getJSONObject(i);
      JSONObject props = overrides.getJSONObject("properties");
      if (matchesProperties(props)) {
        JSONArray settingValues = overrides.getJSONArray("settings");
        applySettings(settingValues);
      }
    }
  }

  private void applySettings(JSONArray settingValues) throws JSONException {
    for (int i = 0; i < settingValues.length(); i++) {
      JSONObject override = settingValues.getJSONObject(i);
      String query = override.getString("path");
      String value = override.getString("value");
      try {
        Node node = selectNode(query);
        // A path that selects nothing or fails to compile is skipped, but a missing path or value
        // key throws JSONException out of the constructor.
        if (node == null)
          continue;
        // setNodeValue has no effect on an element, so a path must select a text or attribute node
        // to change anything.
        node.setNodeValue(value);
      } catch (Exception ex) {
      }
    }
  }

  public static byte[] compress(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(bytes);
    gzip.write(text.getBytes("UTF-8"));
    // Closing the gzip stream writes its trailer. Reading bytes before this would give a truncated
    // archive.
    gzip.close();
    bytes.close();
    return bytes.toByteArray();
  }

  private boolean matchesProperties(JSONObject jObjProps) throws JSONException {
    Iterator<?> propsIt = jObjProps.keys();
    while (propsIt.hasNext()) {
      String key = (String) propsIt.next();
      String match = jObjProps.getString(key);
      // Every key must match, ignoring case; an unset property reads as "unknown". An empty
      // properties object matches any device.
      if (!SystemProperties.get(key, "unknown").equalsIgnoreCase(match))
        return false;
    }
    return true;
  }

  private Object evaluateXPath(String query, Node context, QName resultType)
      throws XPathExpressionException {
    // XPathFactory is not guaranteed thread-safe, so each XPath is created and evaluated while
    // holding the factory's lock.
    synchronized (xPathFactory) {
      XPath xpath = xPathFactory.newXPath();
      return xpath.evaluate(query, context, resultType);
    }
  }

  private Node selectNode(String query) throws XPathExpressionException {
    Node root = document.getDocumentElement();
    // Queries are relative to the root element, as in Security/DefinePassword/Password below.
    return (Node) evaluateXPath(query, root, XPathConstants.NODE);
  }

  private List<String> toStrings(NodeList nodeList) {
    List<String> result = new ArrayList<String>(nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++) {
      // getTextContent joins the text of a node and all its descendants.
      result.add(nodeList.item(i).getTextContent());
    }
    return result;
  }

  private String serialize(Node node) {
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = null;
    try {
      transformer = factory.newTransformer();
    } catch (TransformerConfigurationException ex) {
      // Transformer failures yield null, which getXml and getXmlNode pass on.
      return null;
    }
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    try {
      transformer.transform(new DOMSource(node), new StreamResult(writer));
    } catch (TransformerException ex) {
      return null;
    }
    return writer.getBuffer().toString();
  }

  private Document parseDocument(InputStream inputStream)
      throws IOException, SAXException, ParserConfigurationException {

    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = documentFactory.newDocumentBuilder();
    return docBuilder.parse(inputStream);
  }

  @Override
  public String getXml() {
    return serialize(document.getDocumentElement());
  }

  @Override
  public Boolean getBoolean(String xpath) {
    try {
      Node node = selectNode(xpath);
      if (node == null) {
        return null;
      }
      // getNodeValue is null for an element; parseBoolean gives false for null or any text other
      // than "true" in any case.
      return Boolean.parseBoolean(node.getNodeValue());
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public Long getLong(String xpath) {
    try {
      Node node = selectNode(xpath);
      if (null == node) {
        return null;
      }
      // Only XPath errors are caught. Non-numeric or null text throws NumberFormatException to the
      // caller, and CompositeConfiguration counts that as no answer.
      return Long.parseLong(node.getNodeValue());
    } catch (XPathExpressionException ex) {
      return null;
    }
  }

  @Override
  public String getXmlNode(String xpath) {
    Node node;
    try {
      node = selectNode(xpath);
    } catch (XPathExpressionException ex) {
      return null;
    }
    if (node == null) {
      return null;
    }
    // Unlike getString, this keeps the markup, so a path to an element returns that element's XML.
    return serialize(node);
  }

  @Override
  public String getString(String xpath) {
    try {
      Node node = selectNode(xpath);
      if (null == node) {
        return null;
      }
      return node.getNodeValue();
    } catch (XPathExpressionException ex) {
      return null;
    }
  }

  @Override
  public Integer getInteger(String xpath) {
    try {
      Node node = selectNode(xpath);
      if (null == node) {
        return null;
      }
      return Integer.parseInt(node.getNodeValue());
    } catch (XPathExpressionException ex) {
      return null;
    }
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public List<String> getStrings(String xpathContext, String xpathSelect) {
    try {
      Node context = selectNode(xpathContext);
      if (null == context)
        return null;

      // The select query runs relative to the context node. Example: context A with select B/@n
      // gives the n text of each B under A. No match gives an empty list, a missing context gives
      // null.
      NodeList nodeList =
          (NodeList) evaluateXPath(xpathSelect, context, XPathConstants.NODESET);
      return toStrings(nodeList);
    } catch (XPathExpressionException ex) {
      return null;
    }
  }

  /**
   * Submits a copy of the configuration, without the password and with device information added,
   * to the license service.
   * 
   * @param licenseFeatures the license features passed to the service
   * @param installGUID the GUID of this installation
   * @param swVersion the version written to the root element
   * @return true if successful, false if not
   */
  public boolean submitLicenseInfo(int licenseFeatures, String installGUID, String swVersion) {

    DocumentBuilder documentBuilder = null;
    try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilder = documentBuilderFactory.newDocumentBuilder();

    } catch (ParserConfigurationException ex) {
      return false;
    }

    Document newDocument = documentBuilder.newDocument();
    // The root is deep-copied into a new document, so the attributes added and the password
    // removed below leave the live configuration unchanged.
    newDocument.appendChild(newDocument.importNode(document.getDocumentElement(), true));
    Element root = newDocument.getDocumentElement();

    root.setAttribute("version", swVersion);
    root.setAttribute("plattform", String.format("Android %s", Build.VERSION.RELEASE));
    root.setAttribute("model", Build.MODEL);
    root.setAttribute("product", Build.PRODUCT);
    root.setAttribute("device", Build.DEVICE);
    root.setAttribute("manufacturer", Build.MANUFACTURER);

    try {
      // Only the first matching password element is removed.
      Node passwordElement =
          (Node) evaluateXPath("Security/DefinePassword/Password", root, XPathConstants.NODE);
      if (passwordElement != null) {
        passwordElement.getParentNode().removeChild(passwordElement);
      }
    } catch (XPathExpressionException e) {
    }

    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = null;
    try {
      transformer = factory.newTransformer();
    } catch (TransformerConfigurationException ex) {
      return false;
    }
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    StringWriter writer = new StringWriter();
    try {
      transformer.transform(new DOMSource(newDocument), new StreamResult(writer));
    } catch (TransformerException ex) {
      return false;
    }

    LicenseClient client =
        new LicenseClient("https://licensing.example/License/Configuration.asmx");

    String config;
    try {
      // The indented XML is gzipped as UTF-8, then Base64-encoded.
      config = Base64.encodeToString(compress(writer.toString()), Base64.DEFAULT);
    } catch (IOException ex) {
      return false;
    }
    try {
      // A client failure, like every earlier failure here, ends in false.
      return client.sendConfiguration(licenseFeatures, config, installGUID);
    } catch (Exception ex) {
    }
    return false;
  }

  public XmlConfiguration(InputStream inputStream)
      throws ParserConfigurationException, SAXException, IOException {
    // The two-stream constructor calls this one first, so overrides always act on a fully parsed
    // document.
    this.xPathFactory = XPathFactory.newInstance();
    document = parseDocument(inputStream);
  }
}
