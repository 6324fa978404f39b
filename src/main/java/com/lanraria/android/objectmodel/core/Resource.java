/*
 * Base class for objects tracked by a ResourceManager: the constructor registers the object and
 * keeps its id, and destroy unregisters that id.
 */
package com.lanraria.android.objectmodel.core;

public class Resource {

    public int getId() {
        return id;
    }

    /**
     * An identifier to reference this resource in JavaScript code.
     */
    int id;
    ResourceManager manager;

    public Resource(ResourceManager manager) {
        this.manager = manager;
        this.id = manager.register(this);
    }

    public void destroy() {
        if (manager != null) {
            manager.destroy(this.id);
        }
    }
}
