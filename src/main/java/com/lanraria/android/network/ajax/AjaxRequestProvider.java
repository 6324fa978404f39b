/*
 * Exposes network loading under the RPC interface name "network.ajax". Each load builds an
 * AjaxRequestTask and hands it to the shared task handler, so the loading happens wherever that
 * handler runs it.
 */
package com.lanraria.android.network.ajax;

import android.content.Context;

import com.lanraria.android.tasks.TaskHandler;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.objectmodel.core.ObjectModel;

import java.net.MalformedURLException;

@RPCInterface(value="network.ajax")
public class AjaxRequestProvider 
{
	private Context context;
	private TaskHandler taskHandler;
	
	public AjaxRequestProvider(Context context, TaskHandler taskHandler) {
		this.context = context;
		this.taskHandler = taskHandler;
	}
	
	public void load(final String url, final int callback) throws MalformedURLException 
	{
		// ObjectModel.CurrentCallingView is read when load is called, so the task is bound to the
		// view current at that moment; the callback number is passed through unchanged.
		AjaxRequestTask task = new AjaxRequestTask(this, this.context, ObjectModel.CurrentCallingView, callback, url);
		
		taskHandler.execute(task);
	}
}
