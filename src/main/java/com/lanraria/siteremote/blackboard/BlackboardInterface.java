/*
 * Operations on one blackboard: entries are values wrapped in Expirable, found by exact key or by
 * search pattern, removed one at a time, by pattern or when expired, and applied as versioned
 * change sets. The Try methods report presence through a boolean and hand the result back in a
 * Ref.
 */
package com.lanraria.siteremote.blackboard;

import java.util.Collection;

import org.joda.time.Duration;

public interface BlackboardInterface
{
    void ApplyChanges (long an_Version, Iterable<BlackboardPair> ak_Values) throws BlackboardException;
    void Close ();

    boolean CmpNSetValue (String as_Key, Object av_Value) throws BlackboardException;
    boolean ContainsKey (String as_Key);
    Iterable<BlackboardPair> FindAll (String as_KeySearchPattern) throws BlackboardException;

    Expirable GetN (String as_Key);
    <T> T GetNValue (String as_Key);
    Collection<String> Keys ();

    void Remove (String as_Key);
    void RemoveAll (String as_KeySearchPattern) throws BlackboardException;
    void RemoveAppliedVersion ();
    void RemoveExpired () throws BlackboardException;

    void Set (String as_Key, Expirable ak_Value) throws BlackboardException;
    void Set (String as_Key, Object av_Value, Duration ak_ExpirationTimeDelta) throws BlackboardException;
    void SetValue (String as_Key, Object av_Value) throws BlackboardException;

    boolean TryGet (String as_Key, Ref<Expirable> akRef_Result);

    boolean TryGetAppliedVersion (Ref<Long> akRef_Value);
    <T> boolean TryGetValue (String as_Key, Ref<T> akRef_Result);
    Collection<Expirable> Values () throws BlackboardException;

    Iterable<BlackboardPair> FindExpired () throws BlackboardException;
}
