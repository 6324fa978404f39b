/*
 * Dialog contract covering its id, a settable string result, messaging and closing.
 */
package com.lanraria.android.objectmodel;

public interface DialogInterface
{
	void close();
	
	String getId();
	
	String getResult();
	
	void send(String message);
	
	void sendMessage(String message);
	
	void setResult(String result);
}
