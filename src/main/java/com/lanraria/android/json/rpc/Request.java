/*
 * JSON request shape: a numeric id, a method name and positional parameters.
 */
package com.lanraria.android.json.rpc;

public class Request {

	public int id;
	public String method;
	public Object[] params;
}
