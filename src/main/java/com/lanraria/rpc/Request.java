/*
 * Parsed JSON request: method call name, raw arguments and id.
 */
package com.lanraria.rpc;

public class Request {
	public String method;
    public Object[] params;
    public int id;
}
