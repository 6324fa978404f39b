/*
 * Builds the SOAP body for the configuration call, with three properties under the service
 * namespace; the SOAP action is that same namespace followed by the operation name.
 */
package licensing.soap;

import org.ksoap2.serialization.SoapObject;

public class SendConfigRequest {
	public int licenseFeatures;
	public String configurationAsBase64Zipped;
	public String installGUID;

	public String getSoapAction() {
		return String.format("%s%s", "https://www.vendor.example/License/", "SendConfigurationInformation");
	}

	public SoapObject buildEnvelope() {
		SoapObject request = new SoapObject("https://www.vendor.example/License/", "SendConfigurationInformation");

		request.addProperty("licenseFeatures", licenseFeatures);
		request.addProperty("configurationAsBase64Zipped", configurationAsBase64Zipped);
		request.addProperty("installGUID", installGUID);

		return request;
	}
}
