/*
 * Mutable holder for the server address, port, credentials, token and guid.
 */
package com.lanraria.siteremote;

public class ConnectionInfo {
	public String server = "www.server.example";
	public int port = 5222;
	public String userName;
	public String password;
	public String token;
	public String guid;
}
