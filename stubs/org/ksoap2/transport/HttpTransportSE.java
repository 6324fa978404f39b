/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): posts a SOAP 1.1 envelope over HTTP(S) and
 * reads the reply into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		try (OutputStream os = connection.getOutputStream()) {
			envelope.write(os);
		}
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null)
			throw new IOException("HTTP request failed, HTTP status: " + status);
		try (InputStream reply = in) {
			envelope.parse(reply);
		} catch (org.ksoap2.SoapFault fault) {
			throw fault;
		} catch (IOException e) {
			throw status >= 400 ? new IOException("HTTP request failed, HTTP status: " + status, e) : e;
		} finally {
			connection.disconnect();
		}
	}
}
