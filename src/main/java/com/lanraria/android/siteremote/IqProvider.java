/*
 * A Smack IQ provider that reads the XML subtree at the parser's position into a DOM Element and
 * wraps it in an Iq; JsonRpc registers it for "query" elements in its namespace.
 */
package com.lanraria.android.siteremote;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqProvider implements IQProvider {
    @Override
    public IQ parseIQ(final XmlPullParser parser) throws IOException, XmlPullParserException {
        Element element = new DOM2XmlPullBuilder2().parseSubTree(parser);
        return new Iq(element);
    }
}
