/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): writes SoapObject and KvmSerializable values
 * as SOAP 1.1 XML and reads a reply into the class mapped to its element, or into a SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the call's properties are written in the call's namespace. */
	public boolean dotNet;

	private final Map<String, Class> mappings = new HashMap<>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void addMapping(String namespace, String name, Class clazz) {
		mappings.put(namespace + "#" + name, clazz);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element envelope = doc.createElementNS(ENV, "soap:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(ENV, "soap:Body");
			envelope.appendChild(body);
			SoapObject call = (SoapObject) bodyOut;
			Element method = doc.createElementNS(call.namespace, dotNet ? call.name : "n0:" + call.name);
			method.setAttributeNS("http://www.w3.org/2000/xmlns/", dotNet ? "xmlns" : "xmlns:n0", call.namespace);
			body.appendChild(method);
			String childNamespace = dotNet ? call.namespace : "";
			for (PropertyInfo property : call.properties)
				writeProperty(doc, method, childNamespace, property.name, property.value);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		} catch (Exception e) {
			throw new IOException("Could not write the SOAP request.", e);
		}
	}

	private void writeProperty(Document doc, Element parent, String namespace, String name, Object value) {
		if (value == null)
			return;
		Element element = namespace.isEmpty() ? doc.createElement(name) : doc.createElementNS(namespace, name);
		parent.appendChild(element);
		if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, null, info);
				writeProperty(doc, element, namespace, info.name, object.getProperty(i));
			}
		} else {
			element.setTextContent(value.toString());
		}
	}

	@Override
	public void parse(InputStream is) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new IOException("The reply is no SOAP envelope.", e);
		}
		Element body = firstChild(doc.getDocumentElement());
		if (body != null && !"Body".equals(body.getLocalName()))
			body = nextSibling(body);
		Element content = body == null ? null : firstChild(body);
		if (content == null)
			throw new IOException("The SOAP reply has no body.");
		if ("Fault".equals(content.getLocalName()))
			throw new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
		bodyIn = read(content);
	}

	private Object read(Element element) throws IOException {
		String namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
		Class mapped = mappings.get(namespace + "#" + element.getLocalName());
		if (mapped == null) {
			SoapObject object = new SoapObject(namespace, element.getLocalName());
			for (Element child = firstChild(element); child != null; child = nextSibling(child))
				object.addProperty(child.getLocalName(), firstChild(child) != null ? read(child) : child.getTextContent());
			return object;
		}
		KvmSerializable object;
		try {
			object = (KvmSerializable) mapped.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("Cannot create " + mapped.getName(), e);
		}
		for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, null, info);
				if (child.getLocalName().equals(info.name)) {
					String text = child.getTextContent();
					if (info.type == PropertyInfo.BOOLEAN_CLASS)
						object.setProperty(i, Boolean.valueOf(text.trim()));
					else if (info.type == PropertyInfo.INTEGER_CLASS)
						object.setProperty(i, Integer.valueOf(text.trim()));
					else
						object.setProperty(i, text);
					break;
				}
			}
		}
		return object;
	}

	private static String childText(Element parent, String localName) {
		for (Element child = firstChild(parent); child != null; child = nextSibling(child))
			if (localName.equals(child.getLocalName()))
				return child.getTextContent();
		return null;
	}

	private static Element firstChild(Node node) {
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
			child = child.getNextSibling();
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE)
			next = next.getNextSibling();
		return (Element) next;
	}
}
