/*
 * Builds blackboards on demand and routes change notifications to registered handlers. Subclasses
 * supply Create and CreateTracked; Get and GetTracked pick one, then wrap it in
 * ObservableBlackboard when some registered handler prefix overlaps the key. Registrations live in
 * one shared list, locked by synchronizing on that list.
 */
package com.lanraria.android.siteremote.blackboard;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class BlackboardManagerBase implements IBlackboardManager {

	public BlackboardManagerBase(BlackboardDbOpenHelper ak_ProviderFactory, String ak_TableName, ISerializerFactory ak_SerializerFactory, String ak_TrackedPrefix) {
		
		if (ak_ProviderFactory == null)
			throw new IllegalArgumentException("ak_ProviderFactory");
		if (org.apache.a.a.e.a(ak_TableName))
			throw new IllegalArgumentException(ak_TableName);
		if (ak_SerializerFactory == null)
			throw new IllegalArgumentException("ak_SerializerFactory");
		
		dbHelper = ak_ProviderFactory;
		tableName = ak_TableName;
		serializerFactory = ak_SerializerFactory; 
		
		handlerInfos = new ArrayList<BlackboardChangeHandlerInfo>();
		
		// When the check on ak_TrackedPrefix holds, trackedPrefix stays null and NeedTracked is
		// false for every key, so Get never picks CreateTracked.
		trackedPrefix = (org.apache.a.a.e.a(ak_TrackedPrefix)) ? null : ak_TrackedPrefix; 
	}
	
	public BlackboardManagerBase(BlackboardDbOpenHelper ak_ProviderFactory, String ak_TableName, ISerializerFactory ak_SerializerFactory) {
		this(ak_ProviderFactory, ak_TableName, ak_SerializerFactory, null);
	}
	
	/**
	 * Rebases handler prefixes onto the key: with key "site.", a handler on "site.alarm." is
	 * copied with prefix "alarm."; with key "site.alarm.x", a handler on "site." gets an empty
	 * prefix; a handler on "other." is dropped.
	 */
	private List<BlackboardChangeHandlerInfo> GetMatchedInfos(String prefix) {
		List<BlackboardChangeHandlerInfo> result;
		synchronized(handlerInfos) {
			// On this branch the registered list itself is returned, not a copy.
			if(handlerInfos.size() == 0 || org.apache.a.a.e.a(prefix)) 
				result = handlerInfos;
			else {
				result = new ArrayList<BlackboardChangeHandlerInfo>(handlerInfos.size());
				for(BlackboardChangeHandlerInfo info : handlerInfos) {
					if (info.Prefix.startsWith(prefix)) 
						result.add(new BlackboardChangeHandlerInfo(
								info.Prefix.substring(prefix.length()),
								info.Types,
								info.Handler));
					else if(prefix.startsWith(info.Prefix)) 
						result.add(new BlackboardChangeHandlerInfo(
								"", //remove all prefixes
								info.Types,
								info.Handler));
				}
			}
		}
		return result;
	}
	
	/**
	 * True only for a key starting with trackedPrefix; with "t." as prefix, key "t.job" goes to
	 * CreateTracked.
	 */
	private boolean NeedTracked(String key) {
		return trackedPrefix != null && 
				!org.apache.a.a.e.a(key) &&
				key.startsWith(trackedPrefix);
	}
	
	protected abstract IBlackboard Create(String key);
	
	protected abstract ITrackedBlackboard CreateTracked(String key);
	
	public IBlackboard Get(String key) {
		IBlackboard board;
		if(NeedTracked(key))
			board = CreateTracked(key);
		else
			board = Create(key);
		List<BlackboardChangeHandlerInfo> matchedInfos = GetMatchedInfos(key);
		// Boards with no overlapping handler are returned unwrapped.
		if(matchedInfos.size() != 0)
			board = new ObservableBlackboard(board, matchedInfos);
		return board;
	}

	public ITrackedBlackboard GetTracked(String key) {
		ITrackedBlackboard board = CreateTracked(key);
		List<BlackboardChangeHandlerInfo> matchedInfos = GetMatchedInfos(key);
		if(matchedInfos.size() != 0)
			return new ObservableBlackboard(board, matchedInfos);
		else
			return board;
	}

	public void AddChangeHandler(String prefix, EnumSet<BlackboardChangeType> types,
			IBlackboardManager$BlackboardChangeHandler handler) {
		
		BlackboardChangeHandlerInfo info = new BlackboardChangeHandlerInfo(prefix, types, handler);
		synchronized(handlerInfos) {
			// A registration equal to one already present is not added again.
			if(!handlerInfos.contains(info)) 
				handlerInfos.add(info);
		}
	}

	public void RemoveChangeHandler(String prefix, EnumSet<BlackboardChangeType> types,
			IBlackboardManager$BlackboardChangeHandler handler) {
		
		BlackboardChangeHandlerInfo info = new BlackboardChangeHandlerInfo(prefix, types, handler);
		synchronized(handlerInfos) {
			int idx = handlerInfos.indexOf(info);
			if(idx != -1)
				handlerInfos.remove(idx);
		}
	}
	
	/**
	 * Removes every registration of this handler instance, compared by reference, whatever its
	 * prefix or types; matches are collected first because removing inside the for-each would
	 * throw ConcurrentModificationException.
	 */
	public void RemoveChangeHandler(IBlackboardManager$BlackboardChangeHandler handler) {
		synchronized(handlerInfos) {
			List<BlackboardChangeHandlerInfo> toRemove = new ArrayList<BlackboardChangeHandlerInfo>();
			for(BlackboardChangeHandlerInfo info : handlerInfos) 
				if(info.Handler == handler) 
					toRemove.add(info);
			
			handlerInfos.removeAll(toRemove);
		}
	}

	protected final ISerializerFactory serializerFactory;
	protected final BlackboardDbOpenHelper dbHelper; 	
	public final String tableName;
	protected final String trackedPrefix;
	
	/**
	 * Shared registration list; every read and write synchronizes on it.
	 */
	private List<BlackboardChangeHandlerInfo> handlerInfos; 

	public void RemoveExpired() throws BlackboardException {
		// The tracked board is purged only when a tracked prefix exists, and before the null-key
		// board.
		if (trackedPrefix != null)
			GetTracked(trackedPrefix).RemoveExpired();
		Get(null).RemoveExpired();
	}
}
