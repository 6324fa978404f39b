/*
 * Callback receiving either a request's result IQ or its failure.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.packet.IQ;

public interface IqResultListener
{
    void onResult(IQ iq);

    void onError(Exception e);
}
