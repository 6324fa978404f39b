/*
 * Parses an incoming IQ payload subtree into a DOM element with DOM2XmlPullBuilder2 and wraps it
 * in an Iq, so handlers read payloads through DOM instead of typed fields.
 */
package com.lanraria.siteremote;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqProvider extends IQProvider<Iq>
{

    @Override
    public Iq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
        DOM2XmlPullBuilder2 builder = new DOM2XmlPullBuilder2();
        Element e = builder.parseSubTree(parser);
        return new Iq(e);
    }
}
