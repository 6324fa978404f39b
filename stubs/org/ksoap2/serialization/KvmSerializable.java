/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): an object that SOAP writes and reads
 * property by property.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
