/*
 * Describes a performance counter by category, counter and instance names, query interval and id,
 * and sets the rules for comparing counters. In Matches, null names and a -1 ms interval act as
 * wildcards. equals and hashCode leave Idx out. Static helpers build and parse the placeholder
 * instance names that refer to a monitored app by position.
 */
package com.lanraria.android.siteremote.performance;

import com.lanraria.android.siteremote.blackboard.Ref;

import org.apache.a.a.e;
import org.joda.time.Duration;

import java.util.Objects;

public class CounterDefinition {
	private final static String AppInstancePre = "$(MonitoredApp";
	private final static String AppInstanceTemplate = AppInstancePre + "%d)";

	/**
	 * Indexes are zero-based on input and one-based in the text, so idx 0 yields $(MonitoredApp1).
	 */
	public static String GetMonitoredAppInstanceName(int idx) {
		return String.format(AppInstanceTemplate, (idx + 1));
	}

	/**
	 * On a match, stores the zero-based index in idx, so $(MonitoredApp3) gives 2. If the text
	 * between the prefix and the closing parenthesis is not an integer, parseInt throws
	 * NumberFormatException.
	 */
	public static boolean IsMonitoredAppInstanceName(String instanceName, Ref<Integer> idx) {
		if (instanceName != null && instanceName.startsWith(AppInstancePre) && instanceName.endsWith(")")) {
			int v = Integer.parseInt(instanceName.substring(AppInstancePre.length(), instanceName.length() - 1)) - 1;
			idx.set(v);
			return true;
		}
		return false;
	}

	/**
	 * Treats a definition as incomplete when any name is null or the interval is below 1 ms. That
	 * includes the -1 default set by the shorter constructors. The argument itself must not be
	 * null.
	 */
	public static boolean isNullOrEmpty(CounterDefinition counterDefinition) {
		return counterDefinition.CategoryName == null || counterDefinition.CounterName == null || counterDefinition.InstanceName == null || counterDefinition.QueryInterval.getMillis() < 1;
	}

	/**
	 * Copies every field of dst except the instance name, which is replaced by instanceName.
	 */
	public static CounterDefinition CloneInstance(CounterDefinition dst, String instanceName) {
		return new CounterDefinition(dst.Idx, dst.CategoryName, dst.CounterName, instanceName, dst.QueryInterval);
	}

	public CounterDefinition(long idx, String categoryName, String counterName) {
		this(idx, categoryName, counterName, null, new Duration(-1));
	}

	public CounterDefinition(long idx, String categoryName, String counterName, String instanceName) {
		this(idx, categoryName, counterName, instanceName, new Duration(-1));
	}

	public CounterDefinition(long idx, String categoryName, String counterName, String instanceName, Duration QueryInterval) {
		CategoryName = categoryName;
		CounterName = counterName;
		InstanceName = instanceName;
		this.QueryInterval = QueryInterval;
		this.Idx = idx;
	}

	public CounterDefinition(CounterDefinition clone) {
		this(clone.Idx, clone.CategoryName, clone.CounterName, clone.InstanceName, clone.QueryInterval);
	}

	/**
	 * Does this counter match?
	 */
	public boolean Matches(CounterDefinition compare) {
		// Each of the four checks passes when either side is a wildcard or both sides agree. So a
		// definition with all nulls and a -1 interval matches any other definition.
		return ((CategoryName == null || compare.CategoryName == null || CategoryName.equals(compare.CategoryName)) && (CounterName == null || compare.CounterName == null || CounterName.equals(compare.CounterName)) && (InstanceName == null || compare.InstanceName == null || InstanceName.equals(compare.InstanceName)) && (QueryInterval.getMillis() == -1 || compare.QueryInterval.getMillis() == -1 || QueryInterval.getMillis() == compare.QueryInterval.getMillis()));
	}

	/**
	 * Category name of the counter.
	 */
	public final String CategoryName;
	/**
	 * Counter name of the counter.
	 */
	public final String CounterName;

	/**
	 * Instance name of the counter.
	 */
	public final String InstanceName;
	/**
	 * Interval at which this counter should be queried
	 */
	public final Duration QueryInterval;

	/**
	 * Id of the counter
	 */
	public final long Idx;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CounterDefinition)) {
			return false;
		}
		return equals((CounterDefinition) obj);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(CategoryName) ^ Objects.hashCode(CounterName) ^ Objects.hashCode(InstanceName) ^ QueryInterval.hashCode();
	}

	@Override
	public String toString() {
		if (e.a(InstanceName) || e.a(InstanceName, "*"))
			return CategoryName + "\\" + CounterName + " - Idx[" + Long.toString(Idx) + "]";
		else
			return CategoryName + "\\" + CounterName + "['" + InstanceName + "'] - Idx[" + Long.toString(Idx) + "]";
	}

	public boolean equals(CounterDefinition other) {
		return this == other || (e.a(CategoryName, other.CategoryName) && e.a(CounterName, other.CounterName) && e.a(InstanceName, other.InstanceName) && QueryInterval.getMillis() == other.QueryInterval.getMillis());
	}
}
