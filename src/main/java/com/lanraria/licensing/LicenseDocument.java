package com.lanraria.licensing;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed license: a SignedLicense whose document also names the licensee, the number of
 * supported clients and the web apps (AppId elements with their GUIDs) that it covers.
 */
public class LicenseDocument extends SignedLicense {

  private LicenseDocument(Document document) throws Exception {
    super(document);
  }

  /**
   * Returns null when the stream holds no XML document.
   */
  public static LicenseDocument parse(InputStream is) {
    SignedLicense license = SignedLicense.parse(is);
    try {
      return license == null ? null : new LicenseDocument(license.document);
    } catch (Exception e) {
      return null;
    }
  }

  public static LicenseDocument fromString(String xml) {
    return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private String getText(String name) {
    Node node = document.getElementsByTagName(name).item(0);
    return node != null ? node.getTextContent().trim() : "";
  }

  /**
   * The license key is also the serial number and the license code.
   */
  public String getKey() {
    return getLicenseKey();
  }

  public String getLicenseCode() {
    return getLicenseKey();
  }

  public String getSerial() {
    return getLicenseKey();
  }

  public String getLicenseName() {
    return getText("LicenseName");
  }

  public int getSupportedClients() {
    String clients = getText("SupportedClients");
    return clients.isEmpty() ? 0 : Integer.parseInt(clients);
  }

  /**
   * An empty list when the license names no apps.
   */
  public List<String> getAppIds() {
    List<String> appIds = new ArrayList<String>();
    NodeList nodes = document.getElementsByTagName("AppId");
    for (int i = 0; i < nodes.getLength(); i++)
      appIds.add(nodes.item(i).getTextContent().trim());
    return appIds;
  }
}
