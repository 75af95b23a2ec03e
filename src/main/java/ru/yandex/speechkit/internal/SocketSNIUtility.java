package ru.yandex.speechkit.internal;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;

import javax.net.ssl.SSLSocket;

class SocketSNIUtility {
    public static void enableSNI(@NonNull SSLCertificateSocketFactory factory, @NonNull SSLSocket socket, @NonNull String hostname) {
        // From API 17 the factory exposes setHostname. On older releases it is looked up by
        // reflection on the socket's own class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SKLog.d("SNI: factory.setHostname('" + hostname + "')");
            factory.setHostname(socket, hostname);
        } else {
            //call setHostname method through reflection
            SKLog.d("SNI: Try to call factory.setHostname('" + hostname + "') via reflection");
            try {
                Method method = socket.getClass().getMethod("setHostname", String.class);
                method.invoke(socket, hostname);
            } catch (Exception ignored) {
                SKLog.e("SNI not useable");
            }
        }
    }
}
