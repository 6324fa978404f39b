/*
 * Stand-in for ksoap2 (org.ksoap2, not served by a package registry): a small working SOAP 1.1
 * client with only the members this project calls. It writes the envelope, posts it and reads the
 * reply; see serialization/SoapSerializationEnvelope and transport/HttpTransportSE.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** The object read from the reply's body. */
	public Object bodyIn;
	/** The object written into the request's body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** Writes the request envelope with bodyOut in its body. */
	public abstract void write(OutputStream os) throws IOException;

	/** Reads a reply envelope into bodyIn; a SOAP fault is thrown as SoapFault. */
	public abstract void parse(InputStream is) throws IOException;
}
