package ru.yandex.speechkit;

import android.support.annotation.RequiresPermission;

/**
 * start() needs the RECORD_AUDIO permission. cancel() ends the current request.
 */
public interface Request {
    /**
     * Start the request.
     */
    @RequiresPermission("android.permission.RECORD_AUDIO")
    void start();

    /**
     * Cancel current request
     */
    void cancel();
}
