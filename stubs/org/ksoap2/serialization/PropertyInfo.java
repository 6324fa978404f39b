/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): name and type of one SOAP property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class STRING_CLASS = String.class;
	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class BOOLEAN_CLASS = Boolean.class;

	public String name;
	public Object type = STRING_CLASS;
	public Object value;
}
