/*
 * Records the view IDs an object model's modules create. A set makes duplicate adds collapse, and
 * getAll returns a copy, so callers may remove IDs while iterating.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectModelViews {
	
	Set<Integer> views = new HashSet<Integer>();
	
	@Inject
	public ObjectModelViews() {
	}
	
	public void add(int viewID) {
		views.add(viewID);
	}
	
	public Iterable<Integer> getAll() {
		List<Integer> l = new ArrayList<Integer>(views.size());
		
		l.addAll(views);
		
		return l;
	}
	
	public void remove(int viewID) {
		views.remove(viewID);
	}
}
