/*
 * Holds the boolean reply of the configuration call. registerType maps the reply element in the
 * service namespace to this class, so that ksoap2 builds this type as the envelope body; it must
 * be called before the call is made.
 */
package licensing.soap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Hashtable;

/**
 * Exposes exactly one property, result. getPropertyCount returns 1, so every property index refers to result.
 */
public class SendConfigResponse extends LicenseResponseBase {

	public boolean result;

	public static void registerType(SoapSerializationEnvelope envelope) {
		envelope.addMapping("https://www.vendor.example/License/",
                "SendConfigurationInformationResponse", SendConfigResponse.class);
	}

	@Override
	public void setProperty(int propertyIndex, Object value) {
		// Unboxing the cast means a null value throws NullPointerException and a non-Boolean value
		// throws ClassCastException.
		result = (Boolean)value;
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo propertyInfo) {
		propertyInfo.name = "SendConfigurationInformationResult";
		propertyInfo.type = PropertyInfo.BOOLEAN_CLASS;
	}

	@Override
	public Object getProperty(int propertyIndex) {
		return result;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}
}
