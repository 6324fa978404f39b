/*
 * Identifies a performance counter by category, counter and instance name plus a query interval;
 * Idx is carried along but left out of equality, hashing and matching. In Matches, null names and
 * a -1 ms interval act as wildcards, while equals requires all four to agree exactly.
 * Monitored-app instance names follow the pattern $(MonitoredApp<n>) with n starting at 1; the two
 * static helpers build and parse them.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.siteremote.blackboard.Ref;

import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

import org.joda.time.Duration;

public class CounterDefinition
{
	private static final String AppInstancePre = "$(MonitoredApp";
	private static final String AppInstanceTemplate = AppInstancePre + "%d)";

	public CounterDefinition(long idx, String categoryName, String counterName)
	{
		// The two shorter constructors use -1 ms as the interval, which is the wildcard in Matches
		// and counts as empty in isNullOrEmpty.
		this(idx, categoryName, counterName, null, new Duration(-1));
	}

	public static CounterDefinition CloneInstance(CounterDefinition definition, String instanceName)
	{
		return new CounterDefinition(definition.Idx, definition.CategoryName, definition.CounterName,
			instanceName, definition.QueryInterval);
	}

	/**
	 * For monitoredInstanceNr 0 this yields $(MonitoredApp1).
	 */
	public static String GetMonitoredAppInstanceName(int monitoredInstanceNr)
	{
		// Monitored instances start counting at 0, instance name at 1.
		return String.format(AppInstanceTemplate, monitoredInstanceNr + 1);
	}

	public static boolean IsMonitoredAppInstanceName(String as_InstanceName, Ref<Integer> ai_InstanceNr)
	{
		// Monitored instances start counting at 0, instance name at 1.
		if (as_InstanceName == null || !as_InstanceName.startsWith(AppInstancePre) || !as_InstanceName.endsWith(")"))
			return false;

		// For $(MonitoredApp3) the text between prefix and closing parenthesis parses to 3, stored
		// as 2; non-numeric text there throws NumberFormatException.
		ai_InstanceNr.set(Integer.parseInt(as_InstanceName.substring(AppInstancePre.length(), as_InstanceName.length() - 1)) - 1);
		return true;
	}

	public static boolean isNullOrEmpty(CounterDefinition ak_CounterDefinition)
	{
		// True when any name is null or the interval is below 1 ms, so definitions built with the
		// default -1 interval count as empty.
		return ak_CounterDefinition.CategoryName == null ||
			ak_CounterDefinition.CounterName == null ||
			ak_CounterDefinition.InstanceName == null ||
			ak_CounterDefinition.QueryInterval.getMillis() < 1;
	}

	/**
	 * A field only has to agree when both sides set it, because a null name or a -1 ms interval on
	 * either side matches anything. A definition with only a category and a -1 interval therefore
	 * matches every counter of that category.
	 */
	public boolean Matches(CounterDefinition ak_OtherDefinition)
	{
		if (this.CategoryName != null && ak_OtherDefinition.CategoryName != null &&
			!this.CategoryName.equals(ak_OtherDefinition.CategoryName))
		{
			return false;
		}

		if (this.CounterName != null && ak_OtherDefinition.CounterName != null &&
			!this.CounterName.equals(ak_OtherDefinition.CounterName))
		{
			return false;
		}

		if (this.InstanceName != null && ak_OtherDefinition.InstanceName != null &&
			!this.InstanceName.equals(ak_OtherDefinition.InstanceName))
		{
			return false;
		}

		return this.QueryInterval.getMillis() == -1 || ak_OtherDefinition.QueryInterval.getMillis() == -1 ||
			this.QueryInterval.getMillis() == ak_OtherDefinition.QueryInterval.getMillis();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CounterDefinition))
			return false;
		return this.equals((CounterDefinition)obj);
	}

	@Override
	public int hashCode()
	{
		// Idx is not hashed, in line with equals ignoring it.
		return Objects.hashCode(CategoryName) ^ Objects.hashCode(CounterName) ^ Objects.hashCode(InstanceName) ^ QueryInterval.hashCode();
	}

	@Override
	public String toString()
	{
		// An empty or "*" instance is left out, giving for example Cat\Ctr - Idx[5] rather than
		// Cat\Ctr['x'] - Idx[5].
		if (StringUtils.isEmpty(this.InstanceName) || StringUtils.equals(this.InstanceName, "*"))
			return CategoryName + "\\" + CounterName + " - Idx[" + Long.toString(Idx) + "]";

		return CategoryName + "\\" + CounterName + "['" + InstanceName + "'] - Idx[" + Long.toString(Idx) + "]";
	}

	public CounterDefinition(long idx, String categoryName, String counterName, String instanceName)
	{
		this(idx, categoryName, counterName, instanceName, new Duration(-1));
	}

	public final String CategoryName;

	public final String CounterName;

	public final String InstanceName;

	public final Duration QueryInterval;

	public final long Idx;

	public CounterDefinition(long idx, String categoryName, String counterName, String instanceName, Duration queryInterval)
	{
		CategoryName = categoryName;
		CounterName = counterName;
		InstanceName = instanceName;
		QueryInterval = queryInterval;
		Idx = idx;
	}

	/**
	 * Compares names null-safely and intervals by milliseconds; two definitions that differ only
	 * in Idx are equal.
	 */
	public boolean equals(CounterDefinition ak_Other)
	{
		if (this == ak_Other)
			return true;

		return StringUtils.equals(this.CategoryName, ak_Other.CategoryName) &&
			StringUtils.equals(this.CounterName, ak_Other.CounterName) &&
			StringUtils.equals(this.InstanceName, ak_Other.InstanceName) &&
			this.QueryInterval.getMillis() == ak_Other.QueryInterval.getMillis();
	}

	public CounterDefinition(CounterDefinition other)
	{
		this(other.Idx, other.CategoryName, other.CounterName, other.InstanceName, other.QueryInterval);
	}
}
