/*
 * Immutable pairing of a value with its expiration time, offering exact equality and an equality
 * that tolerates a bounded difference between expiration times. Without an explicit time, the
 * far-future NeverExpiredTime is used.
 */
package com.lanraria.siteremote.blackboard;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

/// <summary>
/// Structuring class with a value and an expiration date
/// </summary>
/// 
public class Expirable implements Serializable
{
    /**
     * Joda builds this in the default time zone; MinExpiredTime is the epoch instant.
     */
    public static final transient DateTime NeverExpiredTime = new DateTime (9999, 1, 1, 1, 0);
    public static final transient DateTime MinExpiredTime = new DateTime (0);
    public static final transient Period NeverExpiredTimeDiff = Period.days (1);
    public Expirable (Object av_Value, DateTime ak_ExpirationTime)
    {
        this.Value = av_Value;
        this.ExpirationTime = ak_ExpirationTime;
    }
    public Expirable (Object av_Value)
    {
        this (av_Value, NeverExpiredTime);
    }

    /// <summary>
    /// Gets the expiration date
    /// </summary>
    public final DateTime ExpirationTime;

    /// <summary>
    /// Gets the value
    /// </summary>
    public final Object Value;

    public boolean Equals (Expirable ak_Other)
    {
        return Equals (this, ak_Other);
    }

    /**
     * Joda's DateTime.equals also compares chronology and zone, so the same instant in two zones
     * is unequal; values match when both are null or equal.
     */
    public static boolean Equals (Expirable ak_Left, Expirable aR_Right)
    {
        if (!ak_Left.ExpirationTime.equals (aR_Right.ExpirationTime))
        {
            return false;
        }
        else
        {
            return compareValues (ak_Left, aR_Right);
        }

    }

    private static boolean compareValues (Expirable ak_Left, Expirable aR_Right)
    {
        Object lv_LeftValue = ak_Left.Value;
        Object lv_RightValue = aR_Right.Value;
        return lv_LeftValue == null && lv_RightValue == null || lv_LeftValue != null && lv_RightValue != null &&
                lv_LeftValue.equals (lv_RightValue);
    }

    /**
     * Example with a 5-minute tolerance and left at 10:00: right at 10:04 passes, since 10:05 is
     * not before 10:04, while right at 10:06 returns false; a difference of exactly the tolerance
     * still counts as equal.
     */
    public static boolean Equals (Expirable ak_Left, Expirable aR_Right, Duration ak_MaxTimeDiff)
    {

        if (ak_Left.ExpirationTime.isBefore (aR_Right.ExpirationTime) && ak_Left.ExpirationTime.plus (ak_MaxTimeDiff)
                .isBefore (aR_Right.ExpirationTime))
        {
            return false;
        }

        if (ak_Left.ExpirationTime.isAfter (aR_Right.ExpirationTime) && ak_Left.ExpirationTime.minus (ak_MaxTimeDiff)
                .isAfter (aR_Right.ExpirationTime))
        {
            return false;
        }

        return compareValues (ak_Left, aR_Right);
    }

    @Override public boolean equals (Object ao_Other)
    {
        if (ao_Other == null)
            return false;
        // A non-Expirable argument throws ClassCastException inside the try, so it yields false.
        try
        {
            return Equals (this, (Expirable) ao_Other);
        }
        catch (Exception ak_Ex)
        {
            return false;
        }
    }

    @Override public String toString ()
    {
        // A null value prints without its expiration time.
        if (this.Value == null)
            return "<null>";

        return this.Value.toString () + " (expires " + this.ExpirationTime.toString ("G") + " GMT)";
    }
}
