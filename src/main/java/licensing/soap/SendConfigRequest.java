package licensing.soap;

import e.d.e.j;

public class SendConfigRequest {
	public int licenseFeatures;
	public String configurationAsBase64Zipped;
	public String installGUID;

	/**
	 * The action is the namespace followed by the method name. Both must match the values used in
	 * buildEnvelope.
	 */
	public String getSoapAction() {
		return String.format("%s%s", "https://www.vendor.example/License/", "SendConfigurationInformation");
	}

	public j buildEnvelope() {
		j request = new j("https://www.vendor.example/License/", "SendConfigurationInformation");

		request.r("licenseFeatures", licenseFeatures);
		request.r("configurationAsBase64Zipped", configurationAsBase64Zipped);
		request.r("installGUID", installGUID);

		return request;
	}
}
