package com.lanraria.siteremote;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a DOM element from the element at the parser's current start tag, up to its end tag,
 * where the parser is left.
 */
public class DOM2XmlPullBuilder2 {

    public Element parseSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element root = parseElement(doc, parser);
        doc.appendChild(root);
        return root;
    }

    private Element parseElement(Document doc, XmlPullParser parser) throws XmlPullParserException, IOException {
        String ns = parser.getNamespace();
        Element element = doc.createElementNS(ns == null || ns.isEmpty() ? null : ns, parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrNs = parser.getAttributeNamespace(i);
            element.setAttributeNS(attrNs == null || attrNs.isEmpty() ? null : attrNs, parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.appendChild(parseElement(doc, parser));
            } else if (event == XmlPullParser.TEXT) {
                element.appendChild(doc.createTextNode(parser.getText()));
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return element;
            }
        }
    }
}
