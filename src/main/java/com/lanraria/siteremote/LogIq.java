/*
 * Builds an outgoing query IQ in namespace urn:xmpp:siteremote:log:0 that carries a batch of log
 * events: one item element per event with its UTC time, local zone offset, type, level, facility
 * and a text child.
 */
package com.lanraria.siteremote;

import com.lanraria.util.Log;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LogIq extends Iq
{
    static final SimpleDateFormat utcFormatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Pattern Z formats the offset of the default time zone, for example +0100, so the receiver
     * gets local offset and UTC time separately.
     */
    static final SimpleDateFormat tzoFormatter =
            new SimpleDateFormat("Z");

    public LogIq(Collection<Log.LogEvent> logEvents) {
        super("query", "urn:xmpp:siteremote:log:0");
        Element child = (Element)getChildElement();
        Document doc = child.getOwnerDocument();

        for (Log.LogEvent e : logEvents) {
            Element item = (Element)child.appendChild(doc.createElement("item"));
            item.setAttribute("utc", utcFormatter.format(e.getDate()));
            item.setAttribute("tzo", tzoFormatter.format(e.getDate()));
            item.setAttribute("type", Integer.toString(e.getType()));
            // level comes from the event priority and facility from its tag.
            item.setAttribute("level", Integer.toString(e.getPriority()));
            item.setAttribute("facility", e.getTag());
            ((Element)item.appendChild(doc.createElement("text"))).setTextContent(e.getMessage());
        }
    }

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss[.sss]'T'ZD");

}
