/*
 * Converts SharedPreferences to and from a DOM document. The one-argument constructor fills the
 * document from the default preferences and from each registered component's preferences. It
 * stores every value's text and its class's simple name in a "type" attribute, and getDocument
 * returns the result. The file constructor parses a saved document instead. applySettings then
 * writes its values back through restorePreferences, which uses the type attribute to choose the
 * editor call.
 */
package com.lanraria.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanraria.android.Component;
import com.lanraria.android.LanraRiaApplication;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Document layout: a LanraRiaConfiguration root holding LanraRiaSettings (the default
 * preferences) and LanraRiaComponents, with one child per component, named after it.
 */
public class XmlSettings {
	Context context;
	Document document;

	public XmlSettings(Context context) {
		this.context = context;

		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (ParserConfigurationException e) {
		}

		Element configuration = document.createElement("LanraRiaConfiguration");
		document.appendChild(configuration);

		configuration.appendChild(buildElement("LanraRiaSettings",
				PreferenceManager.getDefaultSharedPreferences(context)));

		Element components = document.createElement("LanraRiaComponents");
		configuration.appendChild(components);

		LanraRiaApplication app = ((LanraRiaApplication) context
				.getApplicationContext());
		// Each component's element is named by c.getName(). createElement throws DOMException for
		// a name that is not a valid XML name, and preference keys below follow the same rule.
		for (Component c : app.getComponentManager().getComponents()) {
			components
					.appendChild(buildElement(c.getName(), c.getPreferences(context)));
		}
	}

	/**
	 * A SAX or parser-configuration failure is reported as an IOException, as are read errors.
	 * applySettings needs a non-null document.
	 */
	public XmlSettings(Context context, File xmlFile) throws IOException {
		this.context = context;
		try {
			document = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(xmlFile);
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	private Element buildElement(String elemName, SharedPreferences prefs) {
		Element element = document.createElement(elemName);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// An Integer 5 stored under key "volume" becomes <volume type="Integer">5</volume>.
			// Values of any other class are written too, but restorePreferences skips them.
			Element preference = document.createElement(entry.getKey());
			preference.setTextContent(entry.getValue().toString());
			preference.setAttribute("type", entry.getValue().getClass()
					.getSimpleName());
			element.appendChild(preference);
		}
		return element;
	}

	/**
	 * Expects both the LanraRiaSettings and LanraRiaComponents elements. If either is missing,
	 * item(0) is null and this throws.
	 */
	public void applySettings() {
		Element root = document.getDocumentElement();

		Element settings = (Element) root.getElementsByTagName(
				"LanraRiaSettings").item(0);

		restorePreferences(settings,
				PreferenceManager.getDefaultSharedPreferences(context));

		Element components = (Element) root.getElementsByTagName(
				"LanraRiaComponents").item(0);

		LanraRiaApplication app = ((LanraRiaApplication) context
				.getApplicationContext());
		for (Component c : app.getComponentManager().getComponents()) {
			// getElementsByTagName searches all descendants. A component with no element is left
			// unchanged. Repeated elements are applied in document order, so later values win.
			NodeList nodes = components.getElementsByTagName(c.getName());
			for (int i = 0; i < nodes.getLength(); i++) {
				restorePreferences((Element) nodes.item(i), c.getPreferences(context));
			}
		}
	}

	/**
	 * Only element children are read, so whitespace text nodes are skipped. An unknown type, an
	 * unparseable number or a DOMException skips that entry and keeps the rest.
	 * Boolean.parseBoolean yields false for any text other than "true", ignoring case.
	 */
	private boolean restorePreferences(Element element, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element prefElem = (Element) n;
				String type = prefElem.getAttribute("type");
				try {
					if (type.equals(Boolean.class.getSimpleName()))
						editor.putBoolean(prefElem.getTagName(),
								Boolean.parseBoolean(prefElem.getTextContent()));
					else if (type.equals(Float.class.getSimpleName()))
						editor.putFloat(prefElem.getTagName(),
								Float.parseFloat(prefElem.getTextContent()));
					else if (type.equals(Integer.class.getSimpleName()))
						editor.putInt(prefElem.getTagName(),
								Integer.parseInt(prefElem.getTextContent()));
					else if (type.equals(Long.class.getSimpleName()))
						editor.putLong(prefElem.getTagName(),
								Long.parseLong(prefElem.getTextContent()));
					else if (type.equals(String.class.getSimpleName()))
						editor.putString(prefElem.getTagName(),
								prefElem.getTextContent());
				} catch (NumberFormatException e) {
				} catch (DOMException e) {
				}
			}
		}

		// Keys absent from the XML keep their current values, since the editor never clears.
		// commit writes synchronously and reports success; applySettings ignores the result.
		return editor.commit();
	}

	public Document getDocument() {
		return document;
	}
}
