package licensing.soap;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public final class SoapTransport {
	public String endpoint;
	public boolean useDotNetEncoding = true;
	
	public SendConfigResponse send(SendConfigRequest req) throws Exception {
		// 110 = SOAP 1.1
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
		envelope.dotNet = useDotNetEncoding;
		envelope.setOutputSoapObject(req.buildEnvelope());
		
		// Registered before the call is made, because the cast below expects envelope.bodyIn to be a
		// SendConfigResponse.
		SendConfigResponse.registerType(envelope);

		org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(endpoint);
		transport.call(req.getSoapAction(), envelope);

		return (SendConfigResponse)envelope.bodyIn;
	}
}
