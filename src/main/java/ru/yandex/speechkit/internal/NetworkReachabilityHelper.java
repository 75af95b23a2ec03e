/*
 * Relays connectivity changes to a native object and reports the current network state on demand.
 * start registers this receiver for connectivity broadcasts and stop unregisters it. Each
 * broadcast is turned into a NetworkState and pushed to native_ReachabilityChanged with the held
 * handle. The handle is owned through a composed NativeHandleHolder and released at finalization.
 * getCurrentNetworkState is a static query that needs no handle.
 */
package ru.yandex.speechkit.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class NetworkReachabilityHelper extends BroadcastReceiver {
    /**
     * Composed rather than inherited because this class already extends BroadcastReceiver; its
     * destroyHandle routes to this class's native_Destroy.
     */
    @NonNull
    private final NativeHandleHolder nativeHandleHolder = new NativeHandleHolder() {
        @Override
        protected void destroyHandle(long nativeHandle) {
            native_Destroy(nativeHandle);
        }
    };

    public NetworkReachabilityHelper(long nativeHandle) {
        nativeHandleHolder.setNativeHandle(nativeHandle);
    }

    @Override
    public void finalize() throws Throwable {
        SKLog.logMethod();
        super.finalize();
        // This is the only place the handle is freed, so it stays usable for broadcasts until this
        // object is collected.
        nativeHandleHolder.destroy();
    }

    public void start(Context context) {
        SKLog.logMethod();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void stop(Context context) {
        SKLog.logMethod();
        // Unregistering a receiver that is not registered throws; that case is logged at debug
        // level and ignored, so stop may be called more than once.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            SKLog.d(e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SKLog.logMethod();
        // The extra can be absent, and createNetworkState then reports a disconnected state with
        // the description "null".
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkState networkState = createNetworkState(networkInfo);
        native_ReachabilityChanged(nativeHandleHolder.getNativeHandle(), networkState.isConnected, networkState.description);
    }

    @NonNull
    public static NetworkState getCurrentNetworkState(@NonNull Context context) {
        SKLog.logMethod();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return createNetworkState(connectivityManager.getActiveNetworkInfo());
        } catch (SecurityException e) {
            return new NetworkState(false, e.getMessage());
        }
    }

    @NonNull
    private static NetworkState createNetworkState(@Nullable NetworkInfo networkInfo) {
        SKLog.logMethod();
        if (networkInfo == null) {
            return new NetworkState(false, "null");
        }
        // Type name, subtype name and detailed state joined by colons, so a cellular network might
        // read MOBILE:LTE:CONNECTED.
        String description = networkInfo.getTypeName() + ":" + networkInfo.getSubtypeName() + ":" + networkInfo.getDetailedState();
        // A network that is still connecting already counts as connected.
        boolean isConnected = networkInfo.isConnectedOrConnecting();
        return new NetworkState(isConnected, description);
    }

    native void native_Destroy(long nativeHandle);
    native void native_ReachabilityChanged(long nativeHandle, boolean isConnected, String description);
}
