package com.lanraria.licensing;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** A license document signed with a key of its own (not the maker's), its public key embedded. */
public class ForgedLicense {
  public static String xml(String licenseKey) throws Exception {
    if (!Init.isInitialized())
      Init.init();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().newDocument();
    Element root = doc.createElement("License");
    doc.appendChild(root);
    String[][] fields = {{"LicenseKey", licenseKey}, {"LicenseName", "Forged"}, {"SupportedClients", "500"}};
    for (String[] field : fields) {
      Element element = doc.createElement(field[0]);
      element.setTextContent(field[1]);
      root.appendChild(element);
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair keys = generator.generateKeyPair();
    XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
    root.appendChild(signature.getElement());
    Transforms transforms = new Transforms(doc);
    transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    signature.addDocument("", transforms, Constants.ALGO_ID_DIGEST_SHA1);
    signature.addKeyInfo(keys.getPublic());
    signature.sign(keys.getPrivate());
    StringWriter writer = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
    return writer.toString();
  }
}
