/*
 * Callback pair for an IQ reply: the result packet or the failure.
 */
package com.lanraria.android.siteremote;

import org.jivesoftware.smack.packet.IQ;

public interface IqResultListener {

    public void onResult(IQ iq);

    public void onError(Exception ex);

}
