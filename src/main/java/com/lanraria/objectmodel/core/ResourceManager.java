/*
 * Keeps an object model's resources in a sparse array keyed by handles from UniqueId.Next.
 * Resources register themselves on construction; destroy and destroyAll remove them, and OfType
 * iterates the entries of one class.
 */
package com.lanraria.objectmodel.core;

import android.util.SparseArray;

import com.lanraria.objectmodel.UniqueId;

import java.util.Iterator;

public class ResourceManager {
	
	SparseArray<Resource> resources = new SparseArray<Resource>();
	
	/**
	 * Matches exact classes only, so subclasses of c are skipped. hasNext moves i to the next
	 * match and must run before each next; next steps past the match, and remove deletes the entry
	 * just returned.
	 */
	public <T> Iterable<T> OfType(final Class<T> c) {
		return new Iterable<T>() {
			
			@Override
			@SuppressWarnings({"unchecked"})
			public Iterator<T> iterator() {
				
				return new Iterator<T>() {
					private int i = 0;
					T next = null;

					@Override
					public boolean hasNext() {
						for (; i < resources.size(); i++) {
							Resource r = resources.valueAt(i);
							
							if (r != null && r.getClass() == c) {
								next = (T) r;
								return true;
							}
						}
						
						return false;
					}

					@Override
					public T next() {
						i++;
						return next;
					}

					@Override
					public void remove() {
						resources.removeAt(--i);
					}
				};
			}
		};
	}
	
	public void destroy(int resourceHandle) {
		resources.remove(resourceHandle);
	}
	
	public void destroyAll() {
		// Runs backwards because each Resource.destroy removes its own entry, which shifts later
		// indices. Going down keeps the next index valid, and clear empties whatever remains.
		for (int i = resources.size() - 1; i >= 0; i--) {
			resources.valueAt(i).destroy();
		}
		resources.clear();
	}
	
	public Resource get(int resourceHandle) {
		return resources.get(resourceHandle);
	}

	/**
	 * Registers the resource and returns a new unique handle for the resource.
	 * 
	 * @param resource the resource to register
	 * @return the handle for the resource
	 */
	public int register(Resource resource) {
		int h = UniqueId.Next();
		
		resources.append(h, resource);
		
		return h;
	}
}
