package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.XmppRpc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.json.JSONArray;

/**
 * Sends commands as JSON RPC requests over {@link XmppRpc} and waits for the answer, which
 * completes the command.
 */
public class RpcCommandConnection implements ICommandConnection {

	private final XmppRpc rpc;

	public RpcCommandConnection(XmppRpc rpc) {
		this.rpc = rpc;
	}

	/**
	 * A command without data sends nothing and returns false.
	 */
	@Override
	public boolean sendCommand(Command command) throws CommandException {
		JSONArray data = command.getData();
		if (data == null) {
			return false;
		}
		XmppRpc.Request request = new XmppRpc.Request();
		request.setId(rpc.getId());
		request.setMethod(command.getName());
		request.setParams(data);

		final XmppRpc.Response[] response = new XmppRpc.Response[1];
		final Exception[] failure = new Exception[1];
		final CountDownLatch done = new CountDownLatch(1);
		long timeout = SmackConfiguration.getDefaultPacketReplyTimeout();
		rpc.SendRpcRequest(request, timeout, new XmppRpc.ResponseListener() {
			@Override
			public void onError(Exception ex) {
				failure[0] = ex;
				done.countDown();
			}

			@Override
			public void onResponse(XmppRpc.Response r) {
				response[0] = r;
				done.countDown();
			}
		});
		try {
			if (!done.await(timeout + 1000, TimeUnit.MILLISECONDS)) {
				failure[0] = new java.util.concurrent.TimeoutException();
			}
		} catch (InterruptedException e) {
			failure[0] = e;
		}
		if (failure[0] != null) {
			command.onError(failure[0]);
			throw new CommandException(command.getName(), String.valueOf(failure[0].getMessage()), failure[0]);
		}
		command.complete(response[0].getResult(), response[0].getError());
		return true;
	}

	@Override
	public Boolean isOpen() {
		return rpc.isOpen();
	}
}
