/*
 * Keeps Resource objects in a SparseArray keyed by ids from UniqueId.Next, and supports lookup by
 * id, single or bulk removal, and enumeration by exact class. Resource's constructor calls
 * register and its destroy calls destroy(id), so creating or destroying a resource keeps the array
 * in step.
 */
package com.lanraria.android.objectmodel.core;

import android.util.SparseArray;

import com.lanraria.android.util.UniqueId;

import java.util.Iterator;

public class ResourceManager {
    ObjectModel objectModel;
    SparseArray<Resource> resources = new SparseArray<>();

    public ResourceManager(ObjectModel objectModel) {
        this.objectModel = objectModel;
    }

    public int register(Resource resource) {
        int id = UniqueId.Next();
        // SparseArray.append is fastest when the id is larger than every existing key. Otherwise
        // it behaves like put.
        resources.append(id, resource);
        return id;
    }

    public void destroyAll() {
        // The loop runs backwards because each destroy removes its own entry. Removing from the
        // end leaves the indices still to visit unshifted. The clear afterwards drops anything a
        // subclass's destroy left behind.
        for (int i = resources.size() - 1; i >= 0; i--) {
            resources.valueAt(i).destroy();
        }
        resources.clear();
    }

    public void destroy(int id) {
        resources.remove(id);
    }

    /**
     * Get the resource with the specified id.
     */
    public Resource get(int id) {
        return resources.get(id);
    }

    /**
     * Enumerate resources of exactly the specified type.
     */
    public <T> Iterable<T> OfType(final Class<T> cls) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    T next;
                    int i = 0;

                    @Override
                    public boolean hasNext() {
                        // Scans forward from i to the next resource whose class equals cls
                        // exactly, so subclasses are skipped. It stops with i on that match. For
                        // example, with classes [A, B, A] and cls A, it stops at 0, next moves i
                        // to 1, and the following hasNext skips B and stops at 2.
                        while (i < resources.size()) {
                            Resource resource = resources.valueAt(i);
                            if (resource != null && resource.getClass() == cls) {
                                        // This unchecked cast holds because the class was just
                                        // compared for equality.
                                        next = (T) resource;
                                        return true;
                            }
                            i++;
                        }
                        return false;
                    }

                    @Override
                    public T next() {
                        // next does not search. It returns the match found by the last hasNext, so
                        // hasNext must be called before each next.
                        i++;
                        return next;
                    }

                    @Override
                    public void remove() {
                        // Steps back to the index of the element next just returned and removes
                        // it, which leaves i on the following entry.
                        i--;
                        resources.removeAt(i);
                    }
                };
            }
        };
    }
}
