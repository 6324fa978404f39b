/*
 * Holds the instances returned for one query, together with the query name and the job index.
 * Equality looks only at the instances, so a result fetched for a new job still equals the stored
 * one when its data is unchanged.
 */
package com.lanraria.siteremote.wmi;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

public class WmiResult
{
	public String name;
    public List<WmiInstance> instances;
    public String jobIdx;
    
    public WmiResult()
    {
    	instances = new ArrayList<WmiInstance>();    	
    }
    
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof WmiResult))
			return false;
		
		WmiResult  wr = (WmiResult)obj;
		
		// Two results that both have null instances count as equal. WmiJob sets instances to null
		// when it sends a result without data.
		if(instances == null && wr.instances == null)
			return true;
		
		if(instances != null && wr.instances != null)
			return instances.equals(wr.instances);
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(instances);
	}
}
