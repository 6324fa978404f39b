/*
 * Routes JSON RPC calls between handlers over the event bus. invoke posts a request event
 * addressed to a target id, and every handler skips events whose target id is not its own. The
 * target runs the JSON through its RPC object and posts the result back to the sender as a
 * response event, which goes to the optional listener with its message id. Registration happens in
 * the constructor, so dispose is what stops event delivery.
 */
package com.lanraria.android.json.rpc;

import android.app.Activity;
import android.util.Log;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.Subscribe;
import com.lanraria.android.json.JsonUtil;
import com.lanraria.android.util.LogTags;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GlobalRPCHandler 
{	
	private String id;
	private Activity activity;
	private OnResponseReceivedListener onResponseReceivedListener;	
	RPC rpc;
	
	public GlobalRPCHandler(Activity activity, String id) {
		init(activity, id, new RPC());
	}
	
	public GlobalRPCHandler(Activity activity, String id, RPC rpc) {
		init(activity, id, rpc);
	}
	
	private void init(Activity activity, String id, RPC rpc) {
		this.activity = activity;
		this.id = id;
		this.rpc = rpc;
		
		// Events can arrive from this point on, before any listener is set; responses that arrive
		// then are dropped by the null check.
		EventBus.register(this);
	}
	
	public RPC getRPC() {
		return rpc;
	}
	
	public String getId() {
		return id;
	}
	
	public void dispose() {
		EventBus.unregister(this);
	}
	
	public void setOnResponseReceivedListener(OnResponseReceivedListener listener) {
		this.onResponseReceivedListener = listener;
	}
	
	public void invoke(String targetId, int messageId, String jsonString) {
		EventBus.post(new RPCHandlerRequestEvent(id, targetId, messageId, jsonString));	
	}
	
	/**
	 * The JSON is parsed only to read its id as the message id, so {"id":7,...} is posted with
	 * message id 7; if parsing throws, the stack trace is printed and nothing is posted.
	 */
	public void invoke(String targetId, String jsonString) {
		Request request;
		try {
			request = (Request) JsonUtil.fromJson(Request.class, jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		invoke(targetId, request.id, jsonString);
	}	
	
	@Subscribe
	public void handleRPCHandlerRequestEvent(RPCHandlerRequestEvent event) throws InterruptedException
	{
		// A response is posted to the sender after every handled request, even when the RPC threw
		// and the result is empty.
		if (event.getTargetId().equals(id)) {
			String response = handleGlobalRPC(event.getSenderId(), event.getMessageId(), event.getJsonString());			
			sendResponse(event.getSenderId(), event.getMessageId(), response);
		}		
	}
	
	@Subscribe
	public void handleRPCHandlerResponseEvent(RPCHandlerResponseEvent event) {
		if (event.getTargetId().equals(id)) {
			if (onResponseReceivedListener != null) {
				onResponseReceivedListener.onReceived(event.getMessageId(), event.getJsonString());
			}				
		}
	}
	
	protected String handleGlobalRPC(String senderId, int messageId, final String jsonString) throws InterruptedException
	{
		final StringWrapper wrapper = new StringWrapper();
		
		// Without an activity, the RPC runs on the thread that delivered the event, and an
		// exception is logged and leaves the empty default result.
		if (activity == null) {
			try {
				wrapper.Value = rpc.invoke(jsonString);
			} catch (Exception e) {
				Log.e(LogTags.TAG, String.format("RPC failed: %s\n\n%s", jsonString, e.getMessage()), e);
			}
		} else {
			final CountDownLatch latch = new CountDownLatch(1);
		
			// the RPC has to run on the UI thread; wait for it at most 5 seconds
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						wrapper.Value = rpc.invoke(jsonString);	
					} catch (Exception e) {
						Log.e(LogTags.TAG, String.format("RPC failed: %s\n\n%s", jsonString, e.getMessage()), e);
					}					
					// Counting down after the catch releases the waiting thread whether the RPC
					// returned or threw.
					latch.countDown();
				}
			});
			
			try {
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(LogTags.TAG, String.format("RPC failed: %s\n\n%s", jsonString, e.getMessage()), e);
				throw e;
			}
		}
		
		// If the wait timed out, this is whatever the UI thread has written so far, which is the
		// empty default if the RPC has not finished.
		return wrapper.Value;		
	}
	
	private void sendResponse(String targetId, int messageId, String jsonString) {
		EventBus.post(new RPCHandlerResponseEvent(id, targetId, messageId, jsonString));
	}
	
	/**
	 * Gives the UI-thread runnable a place to write its result, since captured locals must be
	 * final; the empty default becomes the response when the RPC fails.
	 */
	class StringWrapper {
		public String Value;
		
		StringWrapper() {
			this.Value = "";
		}
	}
	
	public interface OnResponseReceivedListener {
		void onReceived(int messageId, String jsonString);
	}
}
