package com.lanraria.android.siteremote.blackboard;

import java.util.EnumSet;

import org.joda.time.Duration;

/**
 * Hands out boards by key. Change handlers registered here are attached to the boards it returns.
 */
public interface IBlackboardManager {

	IBlackboard Get(String key);
	
	ITrackedBlackboard GetTracked(String key);
	
	
	//Closes blackboard and release associated resources (invalidates all IBlackboard properties and can corrupt transaction data)
	void Close();
	
	<T> T GetNValue(String key);
	
	/**
	 * Handlers are selected by key prefix and change types. BlackboardManagerBase ignores a second
	 * identical registration.
	 */
	void AddChangeHandler(String prefix, EnumSet<BlackboardChangeType> types, IBlackboardManager$BlackboardChangeHandler handler);
	void RemoveChangeHandler(String prefix, EnumSet<BlackboardChangeType> types, IBlackboardManager$BlackboardChangeHandler handler);
	/**
	 * Drops every registration of this handler, whatever its prefix or types.
	 */
	void RemoveChangeHandler(IBlackboardManager$BlackboardChangeHandler handler);

	/// 
	/// <summary>Sets blackboard item value</summary>
	/// <param name="ak_field">Blackboard item key</param>
	/// <param name="ak_object">The object to set</param>
	/// 
	<T> void Set(String ak_field, T ak_object);
	
	/// 
	/// <summary>SetItem object with current version</summary>
	/// <param name="ak_field">Blackboard item key</param>
	/// <param name="ak_object">The object to set</param>
	/// <param name="ak_cmpDelta">time interval between Expiration times.</param>
	/// <param name="ak_expiredIn">Expiration time (like a timespan.FromDays(7))</param>
	/// 
	<T> void CmpNSetItem(String ak_field, T ak_object, Duration ak_expiredIn, Duration ak_cmpDelta);
	
	void Remove(String ak_Key);
}
