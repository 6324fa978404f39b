package com.lanraria.licensing.soap;

import com.lanraria.licensing.ComputerInfo;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * SOAP client of the license registry (registrycentral/ClientLicenses.asmx).
 */
public class RegistryClient {
	private static final String namespace = "https://www.vendor.example/registrycentral/";

	String endpoint;

	public RegistryClient(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Activates the license key for this client. Transport exceptions and SOAP faults propagate to
	 * the caller.
	 */
	public ActivationResponse activate(String licenseKey, ComputerInfo computerInfo) throws Exception {
		SoapObject request = new SoapObject(namespace, "Activate");
		request.addProperty("licenseKey", licenseKey);
		request.addProperty("computerInfo", computerInfo);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		ComputerInfo.addToEnvelope(envelope);
		ActivationResponse.registerType(envelope, namespace);

		new HttpTransportSE(endpoint).call(namespace + "Activate", envelope);

		return (ActivationResponse) envelope.bodyIn;
	}
}
