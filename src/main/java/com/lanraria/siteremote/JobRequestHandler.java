/*
 * Runs the supplied runnable inside onRequest and only afterwards builds the reply through rpc,
 * with 0 and no payload.
 */
package com.lanraria.siteremote;

public class JobRequestHandler implements XmppRpc.RequestListener
{
    private XmppRpc rpc;
    private Runnable runnable;
    public JobRequestHandler(XmppRpc rpc, Runnable runnable)
    {
        this.rpc = rpc;
        this.runnable = runnable;
    }
    @Override
    public XmppRpc.Response onRequest(XmppRpc.Request request)
    {
        this.runnable.run();
        return rpc.createResponse(request, 0, null);
    }
}
