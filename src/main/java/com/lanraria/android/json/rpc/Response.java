/*
 * JSON response shape: the request id with either a result or an error value.
 */
package com.lanraria.android.json.rpc;

public class Response
{
	public int id;
	public Object result;
	public Object error;
}
