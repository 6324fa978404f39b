/*
 * Base for items registered with a ResourceManager: construction registers the item and keeps its
 * handle, and destroy removes that entry.
 */
package com.lanraria.objectmodel.core;

public class Resource {

    ResourceManager manager;
    int id;

    public Resource(ResourceManager manager) {
        this.manager = manager;
        id = manager.register(this);
    }

    public void destroy() {
        if (manager != null) {
            manager.destroy(id);
        }

    }

    public int getId() {
        return id;
    }
}
