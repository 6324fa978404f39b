package licensing.soap;

import e.d.e.i;
import e.d.e.l;

import java.util.Hashtable;

/**
 * Exposes exactly one property, result. c returns 1, so every property index refers to result.
 */
public class SendConfigResponse extends LicenseResponseBase {

	public boolean result;

	public static void registerType(l envelope) {
		envelope.i("https://www.vendor.example/License/",
                "SendConfigurationInformationResponse", SendConfigResponse.class);
	}

	@Override
	public void d(int propertyIndex, Object value) {
		// The index is ignored, since result is the only property.
		result = (Boolean)value;
	}

	@Override
	public void f(int propertyIndex, Hashtable properties, i propertyInfo) {
		// This property name must match the result element name in the reply.
		propertyInfo.h = "SendConfigurationInformationResult";
		propertyInfo.l = i.e;
	}

	@Override
	public Object i(int propertyIndex) {
		return result;
	}

	@Override
	public int c() {
		return 1;
	}
}
