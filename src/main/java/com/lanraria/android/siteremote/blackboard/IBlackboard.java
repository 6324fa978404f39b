/*
 * Contract for one store of Expirable entries keyed by string: single-key reads and writes, bulk
 * find and remove by key, purging expired entries, versioned batch application of changes, and
 * closing. Try-methods report success as a boolean and hand results back through Ref holders.
 */
package com.lanraria.android.siteremote.blackboard;

import java.util.Collection;

import org.joda.time.Duration;

public interface IBlackboard {
	
	Iterable<BlackboardPair> FindAll(String key);
	void RemoveAll(String key);
	Iterable<BlackboardPair> FindExpired() throws BlackboardException;
	void RemoveExpired() throws BlackboardException;
	
	boolean TryGetAppliedVersion(Ref<Long> version);
	void ApplyChanges(long version, Iterable<BlackboardPair> changes) throws BlackboardException;
	void RemoveAppliedVersion();

	Collection<String> Keys();
	Collection<Expirable> Values() throws BlackboardException;
    boolean ContainsKey(String key);
	boolean TryGet(String key, Ref<Expirable> result);
	
	void Close();

	Expirable GetN(String key);
	<T> T GetNValue(String key);
	
	void Set(String key, Object value, Duration expiredIn);
	
	void Set(String key, Expirable value);
    void Remove(String key);
    
    void SetValue(String key, Object value);
    <T> boolean TryGetValue(String key, Ref<T> result);
    boolean CmpNSetValue(String key, Object value);
}
