/*
 * Relays script job requests from the event bus to object-model callbacks and posts results back.
 * The instance subscribes to the bus in its constructor and must be disposed to unsubscribe. A
 * ScriptJobEvent goes to the start callback or the abort callback depending on its abort flag.
 * finish carries a script's outcome back as a ScriptJobResult event.
 */
package com.lanraria.objectmodel.siteRemote;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastController;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.jobs.ScriptJobEvent;
import com.lanraria.siteremote.jobs.ScriptJobResult;

@RPCInterface("siteRemote.scriptJob")
public class ScriptJob implements Disposable{

    private static final String NAMESPACE = "com.lanraria.objectmodel.siteRemote.scriptJob.";
    public static final String START_EXECUTE_SCRIPT = NAMESPACE + "startExecuteScript";
    public static final String ABORT_SCRIPT_EXECUTION = NAMESPACE + "abortScriptExecution";

    private BroadcastRpcInterface.BroadcastDispatcherInterface dispatcher;
    
    /**
     * Both callback IDs stay null until setOnAddedCallback runs, so events arriving before then
     * are dropped silently.
     */
    private Integer startScriptCallbackID;
    private Integer abortCallbackID;
    
    private final ObjectModel objectModel;
    private final PackageManagerProvider packageManagerProvider;
    private final BroadcastRpcInterface broadcastRpc;
    private final EventBusDispatcher eventBus;	
    
    @Inject
    public ScriptJob(ObjectModel objectModel, BroadcastController broadcast, PackageManagerProvider packageManagerProvider, 
    				 BroadcastRpcInterface broadcastRpc, EventBusDispatcher eventBus) {
		this.objectModel = objectModel;
		this.packageManagerProvider = packageManagerProvider;
		this.broadcastRpc = broadcastRpc;
		this.eventBus = eventBus;
		
		this.eventBus.register(this);
	}


    @Override
    @RPCHideMethod
    public void dispose() {
       if(this.dispatcher != null) {
    	   this.dispatcher.dispose();
       } 
       eventBus.unregister(this);
    }
    
    public void finish(String id, int returnValue, String error) {
        Log.i("ScriptJob", String.format("Script job %s has finished.", id));
        eventBus.post(new ScriptJobResult(id,returnValue,error));
    }

    @Subscribe
    public void handleScriptJobExecution(ScriptJobEvent event) {
    	// A non-abort event with no start callback, or an abort event with no abort callback,
    	// falls through both branches and is ignored.
    	if(startScriptCallbackID != null && !event.getAbort()) {
    		objectModel.sendCallback(startScriptCallbackID, null, event.getId(), event.getScript());
    	} else if (abortCallbackID != null && event.getAbort()) {
    		objectModel.sendCallback(abortCallbackID, null, event.getId());
    	}
    }

    /**
     * Holds a single pair of handles, so a later call replaces the earlier pair instead of adding
     * to it.
     */
    public void setOnAddedCallback(int startCallbackID, int abortCallbackID) {
    	this.startScriptCallbackID = startCallbackID;
    	this.abortCallbackID = abortCallbackID;
    }
}
