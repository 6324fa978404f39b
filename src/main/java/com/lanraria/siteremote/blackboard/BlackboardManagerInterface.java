/*
 * Contract for the object that hands out blackboards by key prefix and routes their changes to
 * subscribed handlers. A handler is registered with a key prefix and a set of change types and is
 * called with the source board, the change type, the key and the old and new Expirable values.
 */
package com.lanraria.siteremote.blackboard;

import java.util.EnumSet;

import org.joda.time.Duration;

public interface BlackboardManagerInterface
{
    public interface BlackboardChangeHandler
    {
        public void onChanged (BlackboardInterface ak_Source, BlackboardChangeType ae_ChangeType, String as_Key, Expirable aV_OldValue,
                Expirable aV_NewValue);
    }

    void AddChangeHandler (String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeType, BlackboardChangeHandler ak_Handler);
    void Close ();

    <T> void CmpNSetItem (String as_Key, T av_Value, Duration ak_TimeToLive, Duration ak_Tolerance) throws BlackboardException;

    BlackboardInterface Get (String as_KeyPrefix);

    <T> T GetNValue (String as_Key);

    TrackedBlackboardInterface GetTracked (String as_KeyPrefix);

    void Remove (String as_Key);

    void RemoveChangeHandler (BlackboardChangeHandler ak_Handler);
    void RemoveChangeHandler (String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes, BlackboardChangeHandler ak_Handler);

    <T> void Set (String as_Key, T av_Value) throws BlackboardException;
}
