/*
 * Serialized reply that echoes the request id with a result or an error.
 */
package com.lanraria.rpc;

public class Response {
    public Object result;
    public Object error;
    public int id;
}
