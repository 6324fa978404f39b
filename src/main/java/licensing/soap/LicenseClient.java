/*
 * Sends configuration data to the license SOAP service at the given endpoint and returns the
 * boolean result from the reply.
 */
package licensing.soap;

public class LicenseClient {

	SoapTransport transport;
	
	public LicenseClient(String endpoint) {
		transport = new SoapTransport();
		transport.endpoint = endpoint;
	}
	
	public boolean sendConfiguration(int licenseFeatures, String configurationAsBase64Zipped, String installGUID) throws Exception {
		SendConfigRequest request = new SendConfigRequest();
		request.licenseFeatures = licenseFeatures;
		request.configurationAsBase64Zipped = configurationAsBase64Zipped;
		request.installGUID = installGUID;
		
		return transport.send(request).result;
	}
}
