package licensing.soap;

import e.d.e.l;

public final class SoapTransport {
	public String endpoint;
	public boolean useDotNetEncoding = true;
	
	public SendConfigResponse send(SendConfigRequest req) throws Exception {
		// 110 = SOAP 1.1
		l envelope = new l(110);
		envelope.o = useDotNetEncoding;
		envelope.d(req.buildEnvelope());
		
		// Registered before the call is made, because the cast below expects envelope.a to be a
		// SendConfigResponse.
		SendConfigResponse.registerType(envelope);

		e.d.f.b_2 transport = new e.d.f.b_2(endpoint);
		transport.e(req.getSoapAction(), envelope);

		return (SendConfigResponse)envelope.a;
	}
}
