/*
 * Methods the page calls on the host: context ID, RPC by method string, callback results.
 */
package com.lanraria.objectmodel.core;

public interface ObjectModelInterface {
	int getContextID();

    String invokeHostRpc(String method) throws InterruptedException;

    void dispatchHostCallbackResult(int handle, String resultString, String errorString);
}
