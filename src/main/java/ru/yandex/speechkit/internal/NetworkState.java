/*
 * Immutable snapshot of a network: whether it counts as connected, plus a readable description, as
 * built by NetworkReachabilityHelper.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

public class NetworkState {
    public final boolean isConnected;
    @NonNull
    public final String description;

    public NetworkState(boolean isConnected, @NonNull String description) {
        this.isConnected = isConnected;
        this.description = description;
    }

    @Override
    public String toString() {
        return "NetworkState{" +
                ", isConnected=" + isConnected +
                ", description=" + description;
    }
}
