/*
 * Represents a Smack IQ stanza whose payload is kept as a W3C DOM element rather than typed
 * fields. Incoming stanzas wrap an already parsed element. Outgoing ones create an empty
 * namespaced element in a fresh document, which callers fill through getChildElement or getXmlDoc.
 * When the stanza is sent, Smack calls getIQChildElementBuilder, which copies that element's
 * attributes and children into the stanza XML.
 */
package com.lanraria.siteremote;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.packet.IQ;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Iq extends IQ
{
    private Element childElement;

    public Iq(Element childElement)
    {
        // The IQ's element name and namespace come from the DOM element's local name and namespace
        // URI.
        super(childElement.getLocalName(), childElement.getNamespaceURI());

        this.childElement = childElement;
    }

    public Iq CreateResponse(Type type)
    {
        // The reply goes back to the sender: addresses are swapped and the stanza id is copied so
        // the peer can match it, and its payload element is new and empty.
        Iq iq = new Iq(childElement.getTagName(), childElement.getNamespaceURI());
        iq.setTo(getFrom());
        iq.setFrom(getTo());
        iq.setStanzaId(getStanzaId());
        iq.setType(type);
        return iq;
    }

    public Node getChildElement()
    {
        return this.childElement;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        // The opening tag name is already written; attributes must be added before
        // rightAngleBracket closes the tag.
        NamedNodeMap attrs = childElement.getAttributes();
        for(int index = 0; index < attrs.getLength(); ++index) {
            Node attr = attrs.item(index);
            xml.attribute(attr.getNodeName(), attr.getNodeValue());
        }
        xml.rightAngleBracket();
        NodeList children = childElement.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            // Each child node is serialized separately without an XML declaration; if the
            // transformation fails, the writer stays empty and that node is left out of the
            // output.
            StringWriter sw = new StringWriter();
            try {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.transform(new DOMSource(child), new StreamResult(sw));
            } catch (TransformerFactoryConfigurationError e) {
            } catch (TransformerException e) {
            }
            xml.append(sw.toString());
        }
        return xml;
    }

    public Document getXmlDoc() {
        return childElement.getOwnerDocument();
    }

    public Iq(String element, String nsURI) {
        super(element, nsURI);
        Document doc = null;
        DocumentBuilder db;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets createElementNS record nsURI on the new element.
            dbf.setNamespaceAware(true);
            db = dbf.newDocumentBuilder();
            doc = db.newDocument();
            this.childElement = (Element) doc.appendChild(doc.createElementNS(nsURI, element));
        } catch (ParserConfigurationException e) {
        }
    }
}
