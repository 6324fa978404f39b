/*
 * Implements request and reply calls over broadcast intents that are limited to this app's own
 * package. The caller's callRpcMethod sends an intent whose action is the method name and whose
 * PARAMS extra holds the arguments. A BroadcastDispatcher registered for that action hands the
 * argument list to the mapped Callable, and the handler answers with sendResult on the action plus
 * ".result". callRpcMethod's temporary receiver picks that reply up while the caller blocks.
 * waitForBroadcast instead waits for one broadcast of a given action, and the receiver is always
 * registered before anything is sent, so an early reply cannot slip past.
 */
package com.lanraria.rpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastController;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.lang.ManualResetEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * RPC via broadcast intents.
 */
public class BroadcastRpc implements BroadcastRpcInterface {

    private final BroadcastController broadcast;
    private final PackageManagerProvider packageManagerProvider;

    /**
     * Extra key for the ArrayList of call arguments, which BroadcastDispatcher casts back to that
     * type.
     */
    public static final String PARAMS = "params";
    /**
     * Extra key for a reply value; sendResult writes it, and callRpcMethod and waitForBroadcast
     * read it.
     */
    public static final String RESULT = "result";

    /**
     * Creates broadcastRPC on based of any context
     */
    @Inject
    public BroadcastRpc(BroadcastController broadcast, PackageManagerProvider packageManagerProvider) {
        this.broadcast = broadcast;
        this.packageManagerProvider = packageManagerProvider;
    }

    @Override
    public <T> T callRpcMethod(final String methodName, boolean waitForResult, int timeoutInMillis, boolean sticky, Serializable... parameter) throws InterruptedException, TimeoutException {
        // Starts unset; the reply receiver sets it, and the calling thread blocks on it below.
        final ManualResetEvent waitForResultEvent = new ManualResetEvent(false);

        // Creates the intent
        Intent intent = new Intent();
        intent.setAction(methodName);
        // Restricts delivery to this app's package, so only its own receivers see the call.
        intent.setPackage(packageManagerProvider.getPackageName());
        // The lists are final so the anonymous receiver can append to returnValueList; the
        // arguments are copied into an ArrayList because that is the type the dispatcher casts the
        // extra to.
        final ArrayList<Serializable> paramList = new ArrayList<>();
        final ArrayList<Serializable> returnValueList = new ArrayList<>();

        for (Serializable item : parameter) {
            paramList.add(item);
        }
        intent.putExtra(PARAMS, paramList);

        // Creates broadcast receiver
        BroadcastReceiver receiver = null;
        if (waitForResult) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra(RESULT)) {
                        Serializable result = intent.getSerializableExtra(RESULT);
                        returnValueList.add(result);
                    }
                    // Set even when the reply carries no RESULT extra, so such a reply ends the
                    // wait and the call returns null.
                    waitForResultEvent.set();
                }
            };
            // Registered before the request goes out so that a reply sent right away is not
            // missed; replies arrive on the method name plus ".result", which matches sendResult.
            Intent invokePendingIntent = broadcast.registerReceiver(receiver, new IntentFilter(methodName + ".result"));

            // Check if there was a sticky broadcast send earlier
            if (invokePendingIntent != null) {
                // A non-null intent from registration is taken as a reply already posted as sticky
                // and is handled at once, so the wait below returns immediately.
                receiver.onReceive(null, invokePendingIntent);
            }
        }

        // Invokes the RPC functionality
        broadcast.sendBroadcast(intent, sticky);

        // Returns immediately if desired
        if (!waitForResult) {
            // Without waiting no receiver exists, and the caller always gets null.
            return null;
        }

        // Waits for the response
        try {
            // awaitMillis returns false when the timeout passes first; for example, with 500 and
            // no reply the caller gets a TimeoutException after about half a second.
            if (!waitForResultEvent.awaitMillis((long)timeoutInMillis)) {
                throw new TimeoutException("Did not receive an answer on broadcast RPC in time: " + methodName);
            }
        } finally {
            // Runs on success, timeout and interruption alike: a sticky request is withdrawn so
            // that later receivers do not see it, and the reply receiver is unregistered.
            if (sticky) {
                broadcast.removeStickyBroadcast(intent);
            }
            if (receiver != null) {
                broadcast.unregisterReceiver(receiver);
            }
        }

        // If no result value was returned null object is returned
        if (returnValueList.size() == 0) {
            // With no reply value the list is padded with null, so get(0) yields null rather than
            // throwing.
            returnValueList.add(0, null);
        }
        // Only the first reply counts; the cast to T is unchecked and fails at the caller's
        // assignment if the type differs.
        return (T)returnValueList.get(0);
    }

    /**
     * Sends the result of the broadcast rpc call
     */
    @Override
    public void sendResult(String methodName, Serializable... result) {
        // The reply goes out on the method name plus ".result", the action callRpcMethod listens
        // for, and it is never sticky.
        Intent intent = new Intent(methodName + ".result");
        intent.setPackage(packageManagerProvider.getPackageName());
        // The whole varargs array is stored as one extra, so the caller receives a Serializable
        // array, not a single value.
        intent.putExtra(RESULT, result);
        broadcast.sendBroadcast(intent, false);
    }

    /**
     * waits for a broadcast and returns the parameter
     * @throws InterruptedException
     */
    public <T> T waitForBroadcast(String methodName, int timeoutInMillis) throws InterruptedException {
        // Listens on the method name itself and returns the RESULT extra of the first matching
        // broadcast, or null if none arrives before the timeout; a timeout does not raise an error
        // here.
        final ManualResetEvent waitForBroadcast = new ManualResetEvent(false);
        final ArrayList<Serializable> resultList = new ArrayList<Serializable>();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each received broadcast is withdrawn from the sticky store so that it is
                // consumed once.
                broadcast.removeStickyBroadcast(intent);

                Serializable result = intent.getSerializableExtra(RESULT);
                resultList.add(result);
                waitForBroadcast.set();
            }
        };

        Intent registerReceiver = broadcast.registerReceiver(receiver, new IntentFilter(methodName));
        if (registerReceiver != null) {
            // A sticky broadcast that is already present is handled at once.
            receiver.onReceive(null, registerReceiver);
        }

        try {
            waitForBroadcast.awaitMillis((long)timeoutInMillis);
        } finally {
            // Unregistered whether the wait ended by signal, timeout or interruption.
            broadcast.unregisterReceiver(receiver);
        }

        if (resultList.isEmpty()) {
            return null;
        }
        return (T)resultList.get(0);
    }

    /**
     * Creates a broadcast dispatcher to simulate a broadcast RPC for multiple methods.
     * Only one broadcast receiver is used to receive all intents.
     */
    @Override
    public BroadcastDispatcher createBroadcastDispatcher(HashMap<String, Callable> methods) {
        return new BroadcastDispatcher(methods);
    }

    /**
     * Routes broadcasts for several method names through a single receiver that is registered at
     * construction and stays registered until dispose is called.
     */
    public class BroadcastDispatcher implements BroadcastDispatcherInterface {
        private final BroadcastReceiver receiver;
        private Boolean disposed = false;

        public BroadcastDispatcher(final HashMap<String, Callable> methods)
        {
            IntentFilter filter = new IntentFilter();
            // Each map key becomes one action of the filter, so an empty map yields a filter with
            // no actions.
            for (String methodName : methods.keySet()) {
                filter.addAction(methodName);
            }

            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Removing the sticky copy first keeps a sticky call from being run again by
                    // receivers registered later.
                    broadcast.removeStickyBroadcast(intent);

                    // Data to be processed
                    @SuppressWarnings("unchecked")
                    ArrayList<Serializable> parameters = (ArrayList<Serializable>)intent.getSerializableExtra(BroadcastRpc.PARAMS);
                    String action = intent.getAction();
                    // Actions with no map entry are ignored; any reply is left to the Callable,
                    // for example through sendResult.
                    if (methods.containsKey(action)) {
                        Callable callable = methods.get(action);
                        callable.call(parameters);
                    }
                }
            };

            // Adds receiver
            broadcast.registerReceiver(receiver, filter);
        }

        @Override
        public void dispose() {
            // A second dispose only logs and returns, so the receiver is never unregistered twice.
            if (disposed) {
                Log.e("BroadcastRpc", "BroadcastDispatcher disposed twice!");
                return;
            }

            if (receiver != null) {
                broadcast.unregisterReceiver(receiver);
            }
            disposed = true;
        }
    }
}
