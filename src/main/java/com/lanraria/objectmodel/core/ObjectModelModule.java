/*
 * Bindings for one object model's child injector. RPC, GlobalRPCHandler and ResourceManager are
 * singletons within that child, so one object model's modules share a single instance of each, and
 * the owning ObjectModel is provided to anything injected there.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.RPC;

import javax.inject.Singleton;

public class ObjectModelModule implements com.google.inject.Module {

    ObjectModel objectModel;

    public ObjectModelModule(ObjectModel objectModel) {
        this.objectModel = objectModel;
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(RPC.class).in(Singleton.class);
        binder.bind(GlobalRPCHandler.class).in(Singleton.class);
        binder.bind(ResourceManager.class).in(Singleton.class);
    }

    @Provides
    public ObjectModel getObjectModel() {
        return objectModel;
    }
}
