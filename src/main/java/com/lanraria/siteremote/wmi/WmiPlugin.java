/*
 * Serves as the base for every query plugin. setQuery stores the selected columns and the row
 * limit, and getData then uses hasColumn to decide which properties to add. WmiJob calls setQuery
 * before getData and close after it.
 */
package com.lanraria.siteremote.wmi;

import com.lanraria.siteremote.ArgumentNullException;

import org.apache.commons.lang3.StringUtils;

import org.apache.log4j.Logger;

public abstract class WmiPlugin
{
	protected static final Logger Log = Logger.getLogger("SiteRemote Client:WMI");
	
	private String[] columns;
	protected short limit;
		
	abstract WmiResult getData();
	/**
	 * Type codes are stored as text in WmiProperty.type and sent along with each value.
	 */
	public static final String 
		NONE = "0",
		INT16 = "2",
		INT32 = "3",
		STRING = "8",
		BOOL = "11",
		LONG = "20";
	
	/**
	 * The match ignores case, so "ipaddress" selects "IPAddress". It returns false until setQuery
	 * has supplied columns.
	 */
	protected boolean hasColumn(String name)
	{
		if (columns == null || name == null)
		{
			return false;
		}
		
		for(int i=0; i<columns.length; i++)
		{			
			if(StringUtils.equalsIgnoreCase(columns[i], name))
				return true;
		}
		
		return false;
	}
	
	public void setQuery(String[] columns, short limit)
	{		
		if (columns == null)
			throw new ArgumentNullException("columns");
		
		this.columns = columns;
		this.limit = limit;
	}
	
	public void close()
	{		
	}

}
