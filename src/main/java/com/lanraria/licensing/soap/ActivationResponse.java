package com.lanraria.licensing.soap;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Hashtable;

/**
 * Reply of the registry's Activate call: its result (success) and the license XML, which is null
 * when the registry sent none.
 */
public class ActivationResponse implements KvmSerializable {

	public boolean success;
	public String licenseXml;

	public static void registerType(SoapSerializationEnvelope envelope, String namespace) {
		envelope.addMapping(namespace, "ActivateResponse", ActivationResponse.class);
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		return index == 0 ? (Object) success : licenseXml;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = index == 0 ? "ActivateResult" : "licenseXml";
		info.type = index == 0 ? PropertyInfo.BOOLEAN_CLASS : PropertyInfo.STRING_CLASS;
	}

	@Override
	public void setProperty(int index, Object value) {
		if (index == 0)
			success = (Boolean) value;
		else
			licenseXml = value.toString();
	}
}
