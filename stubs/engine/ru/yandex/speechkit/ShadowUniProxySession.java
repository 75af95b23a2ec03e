/*
 * Part of the engine stand-in (see ru.yandex.speechkit.internal.Engine): a session is a handle
 * that requests may name; each request still opens its own connection to the service.
 */
package ru.yandex.speechkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.internal.Engine;

@Implements(UniProxySession.class)
public class ShadowUniProxySession {
    @Implementation
    protected long native_Create() {
        return Engine.register(this);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        Engine.release(handle);
    }
}
