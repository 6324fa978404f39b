/*
 * An HttpClient socket factory that builds its own TLS context from a given trust store. It uses
 * that context for every socket it creates and checks the host name on sockets layered over an
 * existing connection.
 */
package com.lanraria.siteremote;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

class MySSLSocketFactory extends SSLSocketFactory {
	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Validates certificate chains against the given trust store (the platform default when null).
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		// No key managers are given, so no client certificate is presented; the null random source
		// selects the default.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}
	
	/**
	 * Field initializers run after super(truststore) but before the constructor body, so this
	 * context exists when the constructor initializes it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Runs the inherited host name verifier against the peer certificate; a mismatch throws
		// before the socket is returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the same context; the caller connects it afterward.
		return sslContext.getSocketFactory().createSocket();
	}
}
