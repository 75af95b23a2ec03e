/*
 * Swaps fragments inside the recognizer dialog's content container, and skips the swap when the
 * activity is finishing or destroyed. The commit allows state loss, so a replacement requested
 * after the activity has saved its state still runs instead of throwing.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import ru.yandex.speechkit.R;

final class FragmentUtils {
    private FragmentUtils() {
        // Throws so that even a reflective call can't create an instance.
        throw new UnsupportedOperationException();
    }

    static void replace(@NonNull FragmentActivity activity, @NonNull Fragment fragment, @NonNull String tag) {
        if (isActivityAlive(activity)) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.recognizer_dialog_content_container, fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    private static boolean isActivityAlive(@NonNull Activity activity) {
        boolean isAlive = !activity.isFinishing();
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                isAlive & !activity.isDestroyed() :
                isAlive;
    }
}
