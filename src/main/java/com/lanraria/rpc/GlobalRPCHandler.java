/*
 * Routes JSON-RPC requests between handlers over the shared EventBus, each handler identified by a
 * string id. invoke posts a request event naming the sender and the target. The handler whose id
 * matches runs the JSON through its RPC on the executor, waits up to five seconds, and posts a
 * response event addressed back to the sender. The sender's listener then receives the message id
 * and the reply JSON. Every constructor registers the instance on the EventBus, so dispose must be
 * called to stop it receiving events.
 */
package com.lanraria.rpc;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.json.Deserializer;
import com.lanraria.ui.UIThread;
import com.lanraria.util.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class GlobalRPCHandler {
    private String id;
    private RPC rpc;
    private ExecutorService executorService;

    @Inject
    public GlobalRPCHandler(ExecutorService executorService, RPC rpc) {
        // The random id, "LanraRia" followed by a UUID string, keeps handlers created this way
        // from matching each other's target ids.
        String id = "LanraRia" + UUID.randomUUID().toString();
        
        init(executorService, id, rpc);
    }

    public GlobalRPCHandler(ExecutorService executorService, UIThread uiThread, String id) {
        RPC rpc = new RPC(uiThread);
        init(executorService, id, rpc);
    }

    public GlobalRPCHandler(ExecutorService executorService, String id, RPC rpc) {
        init(executorService, id, rpc);
    }
    
    private void init(ExecutorService executorService, final String id, RPC rpc) {
        this.executorService = executorService;
        this.id = id;
        this.rpc = rpc;

        EventBus.register(this);
    }

    private OnResponseReceivedListener onResponseReceivedListener;

    public static interface OnResponseReceivedListener {
        public void onReceived(int messageId, String jsonString);
    }

    private void sendResponse(String targetId, int messageId, String jsonString) {
        // The roles swap: this handler is the sender and the original requester is the target.
        EventBus.post(new RPCHandlerResponseEvent(id, targetId, messageId, jsonString));
    }

    public void dispose() {
        EventBus.unregister(this);
    }

    public String getId() {
        return this.id;
    }

    public RPC getRPC() {
        return this.rpc;
    }

    protected String handleGlobalRPC(String targetId, int messageId, final String jsonString) throws InterruptedException {
         // Holds the result because the anonymous Runnable cannot assign a local; starts as the
         // empty string.
         final StringWrapper stringWrapper = new StringWrapper();

         final CountDownLatch latch = new CountDownLatch(1);
         executorService.submit(new Runnable() {
             @Override
             public void run() {
        	     try {
                     // If invoke throws, the error is logged and Value stays empty, so the
                     // requester receives an empty reply.
                     stringWrapper.Value = rpc.invoke(jsonString);
        	     } catch (Exception ex) {
                     android.util.Log.e(Log.AppNames.lanraRiaAndroid, String.format("RPC failed: %s\n\n%s", jsonString, ex.getMessage()), ex);
                 }
                 // Counted down on success and on failure alike, so the waiting thread is released
                 // either way.
                 latch.countDown();
             }
         });
        
         try {
        	 // After five seconds without a count-down the wait simply ends, and whatever Value
        	 // holds at that moment, usually the empty string, is returned.
        	 latch.await(5, TimeUnit.SECONDS);
         } catch (InterruptedException ie) {
             android.util.Log.e(Log.AppNames.lanraRiaAndroid, String.format("RPC failed: %s\n\n%s", jsonString, ie.getMessage()), ie);
        	 throw ie;
         }
         return stringWrapper.Value;
    }

    private class StringWrapper {
        public String Value = "";
    }

    @Subscribe
    public void handleRPCHandlerRequestEvent(final RPCHandlerRequestEvent eventArgs) throws InterruptedException {
        // Every handler on the bus sees every request; only the one whose id equals the target
        // handles it.
        if(!eventArgs.getTargetId().equals(id)) {
            return;
        }
        String jsonString = handleGlobalRPC(eventArgs.getSenderId(), eventArgs.getMessageId(), eventArgs.getJsonString());
        sendResponse(eventArgs.getSenderId(), eventArgs.getMessageId(), jsonString);
    }

    @Subscribe
    public void handleRPCHandlerResponseEvent(final RPCHandlerResponseEvent eventArgs) {
        if(!eventArgs.getTargetId().equals(id)) {
            return;
        }
        // Without a listener, responses addressed here are dropped.
        if (onResponseReceivedListener != null) {
            onResponseReceivedListener.onReceived(eventArgs.getMessageId(), eventArgs.getJsonString());
        }
    }

    public void invoke(String targetId, int messageId, String jsonString) {
        EventBus.post(new RPCHandlerRequestEvent(id, targetId, messageId, jsonString));
    }

    public void setOnResponseReceivedListener(OnResponseReceivedListener listener) {
        onResponseReceivedListener = listener;
    }

    public void invoke(String targetId, String jsonString) {
        Request request;
        try {
            // Only the id field is needed here, as the message id; the full JSON is forwarded
            // unchanged.
            request = Deserializer.Deserialize(Request.class, jsonString);
        } catch (Exception e) {
            // JSON that does not parse is dropped without posting anything or telling the caller.
            return;
        }
        invoke(targetId, request.id, jsonString);
    }
}
