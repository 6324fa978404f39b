/*
 * Exposes screen saver control under the RPC name "screensaver" and forwards most calls to a
 * Screensaver. Acquiring a lock creates a ScreensaverLock, which registers with the
 * ResourceManager and raises the lock count, and the caller receives its id. Releasing looks that
 * id up and destroys the lock, which lowers the count and unregisters it. setUntouchable posts an
 * event on the EventBus instead of calling the screen saver.
 */
package com.lanraria.android.objectmodel.core;

import android.content.Context;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.UntouchableEvent;
import com.lanraria.android.json.rpc.RPCInterface;

@RPCInterface("screensaver")
public class ScreensaverComponent {

    ResourceManager resourceManager;
    Context context;
    Screensaver screensaver;

    public ScreensaverComponent(Context context, ResourceManager resourceManager, Screensaver screensaver) {
        this.resourceManager = resourceManager;
        this.context = context;
        this.screensaver = screensaver;
    }

    /**
     * A lock that keeps the screen saver from activating until it is destroyed.
     */
    public class ScreensaverLock extends Resource {

        public ScreensaverLock() {
            super(resourceManager);
            screensaver.incrementLock();
        }

        @Override
        public void destroy() {
            // The count is lowered before unregistering. ResourceManager.destroyAll also reaches
            // this override, so a bulk teardown releases every outstanding lock.
            screensaver.decrementLock();
            super.destroy();
        }
    }

    public int aquireLock() {
        ScreensaverLock componentLock = new ScreensaverLock();
        return componentLock.getId();
    }

    public void releaseLock(int lockId) {
        Resource resource = resourceManager.get(lockId);
        if (resource != null) {
            // Here the name means the nested ScreensaverLock, so ids belonging to other resources
            // are ignored, including those of the package-level class of the same name. An unknown
            // or already released id finds null, so the count is never lowered twice for one lock.
            if (resource instanceof ScreensaverLock) {
                resource.destroy();
            }
        }
    }

    public boolean notifyRestartOpportunity() {
        return screensaver.notifyRestartOpportunity();
    }

    public void setUntouchable(boolean active) {
        EventBus.post(new UntouchableEvent(this, active));
    }

    public void reset() {
        screensaver.reset();
    }

    public void activate() {
        screensaver.activate();
    }

    public void deactivate() {
        screensaver.deactivate();
    }

    public boolean active() {
        return screensaver.isActive();
    }
}
