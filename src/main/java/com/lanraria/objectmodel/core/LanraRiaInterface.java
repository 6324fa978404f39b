/*
 * Declares a host bridge: object model creation, RPC calls by context ID, callback pinging and
 * delivery of callback results.
 */
package com.lanraria.objectmodel.core;

public interface LanraRiaInterface {
	int createObjectModel() throws Exception;
	String getLanraRiaObjectModelCode();

	String invokeHostRpc(int contextID, String method) throws InterruptedException;

    void pingCallback(int objectModelContextID);

    void dispatchHostCallbackResult(int handle, String resultString, String errorString);

    int getContextID();
}
