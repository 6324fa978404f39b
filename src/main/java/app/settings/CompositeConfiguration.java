/*
 * Layers configurations by priority, the earliest given layer winning. Each typed getter asks the
 * layers in order and returns the first non-null answer, skipping any layer that returns null or
 * throws, and throws UnsupportedOperationException when no layer answers. The XML and node getters
 * read only the first layer. getDocument merges the later layers' elements into the first layer's
 * DOM in place, so after a getDocument call the first layer's XML also carries those elements.
 */
package app.settings;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CompositeConfiguration implements Configuration2 {
  List<Configuration2> configurations;

  public CompositeConfiguration(Configuration2... configurationInterfaces) {
    configurations = Arrays.asList(configurationInterfaces);
  }

  @Override
  public String getXml() {
    // The whole-document and node getters use only the first layer (getDocument fills it from
    // the later layers), so values supplied only by later layers appear here after getDocument.
    Iterator<Configuration2> it = configurations.iterator();
    if (it.hasNext()) {
      return it.next().getXml();
    }
    return null;
  }

  @Override
  public Boolean getBoolean(String xpath) {
    // A later layer is consulted only when every earlier one gave null or threw, so later layers
    // only fill gaps.
    for (Configuration2 cfg : configurations) {
      try {
        Boolean val = cfg.getBoolean(xpath);
        if (val != null) {
          return val;
        }
      } catch (Exception ex) {
      }
    }
    // Reached when every layer gave null or threw, and at once when there are no layers.
    throw new UnsupportedOperationException("Could not find config value (Boolean):" + xpath);
  }

  @Override
  public Long getLong(String xpath) {
    for (Configuration2 cfg : configurations) {
      try {
        Long val = cfg.getLong(xpath);
        if (val != null) {
          return val;
        }
      } catch (Exception ex) {
      }
    }
    throw new UnsupportedOperationException("Could not find config value (Long):" + xpath);
  }

  @Override
  public String getXmlNode(String xpath) {
    Iterator<Configuration2> it = configurations.iterator();
    if (it.hasNext()) {
      return it.next().getXmlNode(xpath);
    }
    return null;
  }

  @Override
  public String getString(String xpath) {
    for (Configuration2 cfg : configurations) {
      try {
        String val = cfg.getString(xpath);
        if (val != null) {
          return val;
        }
      } catch (Exception ex) {
      }
    }
    throw new UnsupportedOperationException("Could not find config value (String):" + xpath);
  }

  @Override
  public Integer getInteger(String xpath) {
    // Example: if the first layer holds "abc" at the path, its parseInt throws, that exception is
    // swallowed, and a second layer holding "5" yields 5.
    for (Configuration2 cfg : configurations) {
      try {
        Integer val = cfg.getInteger(xpath);
        if (val != null) {
          return val;
        }
      } catch (Exception ex) {
      }
    }
    throw new UnsupportedOperationException("Could not find config value (Integer):" + xpath);
  }

  @Override
  public Document getDocument() {
    Iterator<Configuration2> it = configurations.iterator();
    if (it.hasNext()) {
      // The first layer's document, given the nodes it lacks from the later layers, so that a
      // change to a node a partial file leaves out reaches getXml.
      Document document = it.next().getDocument();
      // The merge runs under the document's monitor, so two getDocument calls on the same first
      // layer do not fill it at once; the first layer's document stays changed afterwards.
      synchronized (document) {
        // Layers merge in order, so an element the first layer lacks is taken from the earliest
        // later layer that has it.
        while (it.hasNext()) {
          fill(document.getDocumentElement(), it.next().getDocument().getDocumentElement());
        }
      }
      return document;
    }
    return null;
  }

  // Copies into 'to' each child element of 'from' whose name it lacks, and fills those it has.
  private static void fill(Node to, Node from) {
    for (Node child = from.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only element children are merged; text, attributes and comments are never copied, so where
      // both layers hold a value the first layer's text stays.
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      // Matches the first child with the same name. Example: to <R><A/></R> and from
      // <R><A><X/></A><B/></R> give <R><A><X/></A><B/></R>. Same-named siblings in 'from' all
      // merge into that one match.
      Node own = to.getFirstChild();
      while (own != null && !own.getNodeName().equals(child.getNodeName()))
        own = own.getNextSibling();
      if (own == null)
        to.appendChild(to.getOwnerDocument().importNode(child, true));
      else
        fill(own, child);
    }
  }

  @Override
  public List<String> getStrings(String xpathContext, String xpathSelect) {
    for (Configuration2 cfg : configurations) {
      try {
        List<String> val = cfg.getStrings(xpathContext, xpathSelect);
        if (val != null) {
          return val;
        }
      } catch (Exception ex) {
      }
    }
    throw new UnsupportedOperationException(
        "Could not find config value (Strings):" + xpathContext + " / " + xpathSelect);
  }
}
