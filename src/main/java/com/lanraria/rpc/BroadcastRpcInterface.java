package com.lanraria.rpc;

import com.lanraria.lang.Disposable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Contract for RPC over broadcast intents: sending calls and results, and receiving calls through
 * a dispatcher.
 */
public interface BroadcastRpcInterface {

    /**
     * Calls the RPC functionality by broadcasting
     */
    public <T> T callRpcMethod(final String method, boolean waitForResult, int timeoutInMillis, boolean sticky, Serializable... parameter) throws InterruptedException, TimeoutException;

    /**
     * Sends the result of the broadcast rpc call
     */
    public void sendResult(String methodName, Serializable... result);

    /**
     * Creates a broadcast dispatcher to simulate a broadcast RPC for multiple methods.
     * Only one broadcast receiver is used to receive all intents.
     * Make sure to dispose the broadcast dispatcher properly.
     */
    public BroadcastDispatcherInterface createBroadcastDispatcher(HashMap<String, Callable> methods);

    /**
     * Handle from createBroadcastDispatcher. dispose releases the one receiver shared by all
     * mapped methods.
     */
    public interface BroadcastDispatcherInterface extends Disposable {
        @Override
        public void dispose();
    }
}
