/*
 * Part of the engine stand-in (see Engine): a NetworkReachabilityHelper's handle names the engine
 * object watching reachability (a Listener), which hears every change the helper reports.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkReachabilityHelper.class)
public class ShadowNetworkReachabilityHelper {
    public interface Listener {
        void onReachabilityChanged(boolean connected, String description);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        Engine.release(handle);
    }

    @Implementation
    protected void native_ReachabilityChanged(long handle, boolean connected, String description) {
        final Object listener = Engine.get(handle);
        if (listener instanceof Listener) {
            ((Listener) listener).onReachabilityChanged(connected, description);
        }
    }
}
