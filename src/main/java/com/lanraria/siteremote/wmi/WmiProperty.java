/*
 * Holds one value of a result instance together with its name and type code. It is compared by
 * value so that result sets can be checked for changes.
 */
package com.lanraria.siteremote.wmi;

import com.google.common.base.Objects;

public class WmiProperty
{
	public final String name;
	public final String type;
	public final String value;
	
	public WmiProperty(String name, String type, String value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof WmiProperty))
			return false;
		WmiProperty prop = (WmiProperty)obj;
		// A property equals another only when its name, type code and value text all match
		// exactly.
		return prop.name.equals(name) && prop.type.equals(type) && prop.value.equals(value);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(name, type, value);
	}
}
