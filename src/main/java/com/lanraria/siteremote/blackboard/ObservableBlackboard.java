/*
 * Wraps another blackboard and notifies matching change handlers after each mutation it forwards.
 * Reads pass straight through to srcBoard; removals first read the values about to go so handlers
 * get them as the old value, while sets report a null old value. Handlers run synchronously, in
 * list order, only after the source call returns without throwing.
 */
package com.lanraria.siteremote.blackboard;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ObservableBlackboard implements TrackedBlackboardInterface {

	public ObservableBlackboard(BlackboardInterface ak_srcBoard, Iterable<BlackboardChangeHandlerInfo> ak_handlerInfos) {
		srcBoard = ak_srcBoard;
		// The list is kept as given, not copied, so later changes to it show up here.
		handlerInfos = ak_handlerInfos ;
	}

	public ObservableBlackboard(BlackboardInterface ak_srcBoard) {
		this(ak_srcBoard, new ArrayList<BlackboardChangeHandlerInfo>(0));
	}

	private final BlackboardInterface srcBoard;
	private Iterable<BlackboardChangeHandlerInfo> handlerInfos = null;
	
	/**
	 * Each handler's IsKeyMatched decides per change type and key; handlers get srcBoard, so
	 * writes they make through it fire nothing from this wrapper.
	 */
	private void FireChange(BlackboardChangeType ak_changeType, String ak_key,
			Expirable ak_oldValue, Expirable ak_newValue) {
		for (BlackboardChangeHandlerInfo bv_handler : handlerInfos)
			if (bv_handler.IsKeyMatched(ak_changeType, ak_key))
				bv_handler.Handler.onChanged(srcBoard, ak_changeType, ak_key, ak_oldValue, ak_newValue);
	}

	public Iterable<BlackboardPair> FindAll(String ak_key) throws BlackboardException {
		return srcBoard.FindAll(ak_key);
	}

	public void RemoveAll(String ak_key) throws BlackboardException {
		// Matches are read before removal so each Remove notification can carry the stored value.
		Iterable<BlackboardPair> bv_values = srcBoard.FindAll(ak_key);
		srcBoard.RemoveAll(ak_key);
		for (BlackboardPair bv_item : bv_values)
			FireChange(BlackboardChangeType.Remove, bv_item.Key, bv_item.Value, null);
	}

	public Iterable<BlackboardPair> FindExpired() throws BlackboardException {
		return srcBoard.FindExpired();
	}

	public void RemoveExpired() throws BlackboardException {
		// Expired entries are listed before the purge so each Expired notification carries the
		// removed value.
		Iterable<BlackboardPair> bv_values = srcBoard.FindExpired();
		srcBoard.RemoveExpired();
		for (BlackboardPair bv_item : bv_values)
			FireChange(BlackboardChangeType.Expired, bv_item.Key, bv_item.Value, null);
	}

	public boolean TryGetAppliedVersion(Ref<Long> ak_version) {
		return srcBoard.TryGetAppliedVersion(ak_version);
	}

	public void ApplyChanges(long ak_version, Iterable<BlackboardPair> ak_changes) throws BlackboardException {
		srcBoard.ApplyChanges(ak_version, ak_changes);
		// A null inner value is reported as Remove, any other as AddOrModify with the pair's
		// Expirable; the old value is null because the previous state is not read.
		for (BlackboardPair bv_item : ak_changes)
			FireChange(bv_item.Value.Value != null ? BlackboardChangeType.AddOrModify : BlackboardChangeType.Remove, bv_item.Key, null, bv_item.Value.Value != null ? bv_item.Value : null);
	}

	public void RemoveAppliedVersion() {
		srcBoard.RemoveAppliedVersion();
	}

	public Collection<String> Keys() {
		return srcBoard.Keys();
	}

	public Collection<Expirable> Values() throws BlackboardException {
		return srcBoard.Values();
	}

	public boolean ContainsKey(String ak_key) {
		return srcBoard.ContainsKey(ak_key);
	}

	public void Remove(String ak_key) {
		// Fetched before removal so the notification can carry the old value.
		Expirable bv_value = srcBoard.GetN(ak_key);
		srcBoard.Remove(ak_key);
		FireChange(BlackboardChangeType.Remove, ak_key, bv_value, null);
	}

	public boolean TryGet(String ak_key, Ref<Expirable> ak_result) {
		return srcBoard.TryGet(ak_key, ak_result);
	}

	public boolean TryGetChanges(Long ak_since, 
			Ref<Long> ak_lastVersion, 
			Ref<Collection<BlackboardPair>> ak_changes) throws BlackboardException {
		
		// Fails with BlackboardException rather than a ClassCastException when the wrapped board
		// is not tracked.
		if(!(srcBoard instanceof TrackedBlackboardInterface))
			throw new BlackboardException("Underlying blackboard does not implement TrackedBlackboardInterface interface");
		
		return ((TrackedBlackboardInterface)srcBoard).TryGetChanges(ak_since, ak_lastVersion, ak_changes);
	}

	public int RemoveDeletionChanges(Long ak_since) throws BlackboardException {
		if(!(srcBoard instanceof TrackedBlackboardInterface))
			throw new BlackboardException("Underlying blackboard does not implement TrackedBlackboardInterface interface");
		
		return ((TrackedBlackboardInterface)srcBoard).RemoveDeletionChanges(ak_since);
	}

	public void Close() {
		srcBoard.Close();
	}

	public Expirable GetN(String ak_key) {
		return srcBoard.GetN(ak_key);
	}

	public <T> T GetNValue(String ak_key) {
		return srcBoard.GetNValue(ak_key);
	}

	public void Set(String ak_key, Object ak_value, Duration ak_expiredIn) throws BlackboardException {
		// Expiry is now plus the duration's milliseconds: a 60000 ms duration expires one minute
		// after the call.
		Set(ak_key, new Expirable(ak_value, DateTime.now().plus(ak_expiredIn.getMillis())));
	}

	public void Set(String ak_key, Expirable ak_value) throws BlackboardException {
		srcBoard.Set(ak_key, ak_value);
		FireChange(BlackboardChangeType.AddOrModify, ak_key, null, ak_value);
	}

	public void SetValue(String ak_key, Object ak_value) throws BlackboardException {
		srcBoard.SetValue(ak_key, ak_value);
		// SetValue takes no expiry, so the reported Expirable has a null expiration time.
		FireChange(BlackboardChangeType.AddOrModify, ak_key, null, new Expirable(ak_value, null));
	}

	public <T> boolean TryGetValue(String ak_key, Ref<T> ak_result) {
		return srcBoard.TryGetValue(ak_key, ak_result);
	}

	public boolean CmpNSetValue(String ak_key, Object ak_value) throws BlackboardException {
		// Forwarded without notification, so handlers hear nothing of CmpNSetValue changes.
		return srcBoard.CmpNSetValue(ak_key, ak_value);
	}
}
