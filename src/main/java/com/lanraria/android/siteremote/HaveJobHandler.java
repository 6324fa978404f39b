/*
 * Answers an RPC request by running a job on the thread that calls onRequest, then replying with a
 * result of 0 and no error.
 */
package com.lanraria.android.siteremote;

import com.lanraria.android.siteremote.JsonRpc.Request;
import com.lanraria.android.siteremote.JsonRpc.RequestListener;
import com.lanraria.android.siteremote.JsonRpc.Response;

public class HaveJobHandler implements RequestListener {

    private Runnable runnable;
    private JsonRpc rpc;

    public HaveJobHandler(JsonRpc rpc, Runnable runnable) {
        this.rpc = rpc;
        this.runnable = runnable;
    }

    @Override
    public Response onRequest(Request request) {

        // Run the job
        runnable.run();

        // Create response
        Object result = null;
        // createResponse takes (request, result, error), so 0 is the result and the null error
        // adds no "error" key.
        return rpc.createResponse(request, 0, result);
    }
}
