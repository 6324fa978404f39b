/*
 * Represents one named row of a query result as an ordered list of properties that the plugins
 * fill in directly. Its equality is what WmiResult comparison relies on.
 */
package com.lanraria.siteremote.wmi;

import java.util.ArrayList;

import com.google.common.base.Objects;
import com.lanraria.siteremote.ArgumentNullException;

public class WmiInstance
{
	public final String name;
	public final ArrayList<WmiProperty> properties;
	
	public WmiInstance(String name)
	{
		if (name == null)
			throw new ArgumentNullException("name");						
		this.name = name;
		
		properties = new ArrayList<WmiProperty>();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof WmiInstance))
			return false;
		
		WmiInstance wi = (WmiInstance)obj;
		// ArrayList equality compares elements in order, so the same properties added in a
		// different order make two instances unequal.
		return name.equals(wi.name) && properties.equals(wi.properties); 
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(name, properties);
	}
}
