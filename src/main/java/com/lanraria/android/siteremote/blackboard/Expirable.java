package com.lanraria.android.siteremote.blackboard;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * A value with an expiration time. Equality needs both to match, and two null values count as
 * equal.
 */
public class Expirable {
	public final Object Value;
	public final DateTime ExpirationTime;
	
	/**
	 * Default expiration used by the one-argument constructor.
	 */
	public final static DateTime NeverExpiredTime = new DateTime(9999, 1, 1, 1, 0);
	public final static DateTime MinExpiredTime = new DateTime(0);
	public final static Period NeverExpiredTimeDiff = Period.days(1);
	
	
	/**
	 * Exact comparison. It throws NullPointerException if lhs, rhs or lhs.ExpirationTime is null.
	 */
	public static boolean Equals(Expirable lhs, Expirable rhs)
	{
		if (!lhs.ExpirationTime.equals(rhs.ExpirationTime))
			return false;
		return compareValues(lhs, rhs);
	}

	/// 
	/// <summary>Compare two Expirable - expiration times should be within "maxExpDiff" and values should be equal too</summary>
	/// <param name="lhs">Left side Expirable</param>
	/// <param name="rhs">Right side Expirable</param>
	/// <param name="maxExpDiff">Maximum difference between expiration times</param>
	/// <returns>returns true if expiration times difference do not exceed maxExpDiff value and values are equal</returns>
	/// 
	public static boolean Equals(Expirable lhs, Expirable rhs, Duration maxExpDiff)
	{
		// Example with maxExpDiff of 5 minutes: 10:00 vs 10:05 passes, because the bounds are
		// inclusive, while 10:00 vs 10:06 fails. Equal times skip both checks.
		if (lhs.ExpirationTime.isBefore(rhs.ExpirationTime))
		{
			if (lhs.ExpirationTime.plus(maxExpDiff).isBefore(rhs.ExpirationTime))
				return false;
		}
		else if (lhs.ExpirationTime.isAfter(rhs.ExpirationTime))
		{
			if (lhs.ExpirationTime.minus(maxExpDiff).isAfter(rhs.ExpirationTime))
				return false;
		}
		return compareValues(lhs, rhs);
	}

	private static boolean compareValues(Expirable lhs, Expirable rhs)
	{
		if (lhs.Value == null && rhs.Value == null)
			return true;
		if (lhs.Value != null && rhs.Value != null)
			return lhs.Value.equals(rhs.Value);
		return false;
	}

	/// 
	/// <summary>Expirable Constructor</summary>
	/// <param name="ak_Value">Underlying object reference</param>
	/// <param name="ak_ExpirationTime">Expiration time</param>
	/// 
	public Expirable(Object ak_Value, DateTime ak_ExpirationTime) {
		Value = ak_Value;
		ExpirationTime = ak_ExpirationTime;
	}

	public Expirable(Object ak_Value) {
		this(ak_Value, NeverExpiredTime);
	}

	public boolean Equals(Expirable rhs)
	{
		return Equals(this, rhs);
	}
	
	@Override
	public boolean equals(Object other)
	{
		try {	            
			// A failed cast, or a null expiration, is caught and reported as not equal.
			return other != null && Equals(this, (Expirable)other);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public String toString() {
		if (Value == null)
			return "<null>";
		
		return Value.toString() + " (expires " + ExpirationTime.toString("G") + " GMT)";		
	}
}
