/*
 * Blackboard contract plus TryGetChanges, which returns changes and last version through Ref
 * holders, and RemoveDeletionChanges.
 */
package com.lanraria.siteremote.blackboard;

import java.util.Collection;

public interface TrackedBlackboardInterface extends BlackboardInterface {

	boolean TryGetChanges(Long since, Ref<Long> lastVersion, Ref<Collection<BlackboardPair>> changes) throws BlackboardException;
	int RemoveDeletionChanges(Long version) throws BlackboardException;
}
