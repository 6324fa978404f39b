/*
 * Wraps a parsed XML license document whose signature can be checked against a built-in RSA public
 * key. The static block builds that key once and initializes the Apache XML security library;
 * parse reads a stream into a namespace-aware DOM and returns null on failure; isValid checks the
 * signature, the getters read the first element with a given tag name, and writeTo streams the
 * document back out.
 */
package com.lanraria.licensing;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SignedLicense {
  private static final BigInteger modulus = new BigInteger(
      "131666685666191934986649004697081483670311735410181801846616963556281906587570511520702686279658220971507641856433180759389327106024405536537157031721174789447881940347472594199721395418602694033728931211841142422770720890866982712593196482813666987341809403722790551113719964811077570712040389797840015010649");
  private static final BigInteger publicExponent = new BigInteger("65537");
  private static final RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
	/**
	 * Set in the static block; stays null if the RSA key factory or key spec is rejected.
	 */
	static final PublicKey publicKey;

  static {
    PublicKey res;
    try {
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      res = keyFactory.generatePublic(publicKeySpec);
    } catch (InvalidKeySpecException e) {
      res = null;
    } catch (NoSuchAlgorithmException e) {
      res = null;
    }

    publicKey = res;

    // The library must be initialized before any XMLSignature is built; verifySignature repeats
    // this check.
    if (!Init.isInitialized())
      Init.init();
  }

  protected Document document;

  protected SignedLicense(Document document) throws SAXException, IOException,
      ParserConfigurationException {
    this.document = document;
  }
  
  public static SignedLicense parse(InputStream is) {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Needed so getElementsByTagNameNS finds the signature element in verifySignature.
    f.setNamespaceAware(true);
    try {
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
    Document document;
    // Any read or parse failure gives null rather than an exception, so callers must test for
    // null.
    try {
      document = f.newDocumentBuilder().parse(is);
    } catch (SAXException e) {
      return null;
    } catch (IOException e) {
      return null;
    } catch (ParserConfigurationException e) {
      return null;
    }
    return fromDocument(document);
  }

  /**
   * Turns the constructor's declared checked exceptions into a null result.
   */
  private static SignedLicense fromDocument(Document document) {
    try {
      return new SignedLicense(document);
    } catch (SAXException e) {
      return null;
    } catch (IOException e) {
      return null;
    } catch (ParserConfigurationException e) {
      return null;
    }
  }

  /**
   * An XMLSecurityException leaves the result false instead of propagating.
   */
  private boolean verifySignature() {
    boolean retVal = false;
    try {
      if (!Init.isInitialized())
    	  Init.init();
      // Only the first Signature element in the xmldsig namespace is checked; a document without
      // one is invalid.
      NodeList sigNodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
      if (sigNodes.getLength() > 0) {
        Element signatureElement = (Element)sigNodes.item(0);
        XMLSignature sig = new XMLSignature(signatureElement, "");
        // the signature must verify with the embedded key and with the built-in public key
        if (sig.checkSignatureValue(sig.getKeyInfo().getPublicKey()) && sig.checkSignatureValue(publicKey)) {
          retVal = true;
        }
      }
    } catch (XMLSecurityException e) {
    }
    return retVal;
  }

  public int getExtensionMonths() {
    // Reads the first ExtensionMonths element anywhere, so <ExtensionMonths>12</ExtensionMonths>
    // gives 12; absent gives 0, non-numeric text throws NumberFormatException.
    Node extensionMonths = document.getElementsByTagName("ExtensionMonths").item(0);
    return extensionMonths != null? Integer.parseInt(extensionMonths.getTextContent()) : 0;
  }
  
  public String getLicenseKey() {
    Node nLicenseKey = document.getElementsByTagName("LicenseKey").item(0);
    // An absent LicenseKey element gives an empty string, never null.
    return nLicenseKey != null ? nLicenseKey.getTextContent() : "";
  }

  /**
   * Re-runs the full signature check on every call; nothing is cached.
   */
  public boolean isValid() {
    return verifySignature();
  }

  /**
   * Uses an identity transformer; a TransformerException is swallowed, so output may be incomplete
   * without any error.
   */
  public void writeTo(OutputStream os) {
    DOMSource source = new DOMSource(document);
    try {
      StreamResult result = new StreamResult(os);
      TransformerFactory.newInstance().newTransformer().transform(source, result);
    } catch (TransformerException e) {
    }
  }
  
}
