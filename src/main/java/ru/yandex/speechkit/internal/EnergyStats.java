/*
 * Samples this process's CPU tick count and the battery current every five minutes while the
 * phrase spotter runs, and reports them as an event through the SpeechKit event logger. One shared
 * instance starts a background thread when the spotter starts and interrupts it when the spotter
 * stops. A repeated start or stop in the same state does nothing. The thread takes one last sample
 * if it is interrupted while sleeping.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.SpeechKit;

public class EnergyStats {

    private static final String PROC_STAT_FILE_NAME = String.format("/proc/%d/stat", android.os.Process.myPid());
    private static final long PERIOD_MILISECONDS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    @Nullable
    private Thread thread;

    public static EnergyStats getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void onPhraseSpotterStarted() {
        SKLog.logMethod();
        if (thread == null) {
            thread = new Thread(new StatThread());
            thread.start();
        }
    }

    public synchronized void onPhraseSpotterStopped() {
        SKLog.logMethod();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private static long getMyPidTickCount() {
        try {
            // See /proc/PID/stat
            String[] values = readLineFromFile(PROC_STAT_FILE_NAME).split("[ ]+", 18);
            // Indexes 13 to 16 are the user and system CPU times of the process and of its
            // waited-for children, in clock ticks. The split limit of 18 leaves the rest of the
            // line unsplit. A failed read gives too few fields, so the index access throws and 0
            // is returned.
            return Long.parseLong(values[13]) + Long.parseLong(values[14]) + Long.parseLong(values[15]) + Long.parseLong(values[16]);
        } catch (Exception e) {
            SKLog.e(e.getMessage());
        }
        return 0;
    }

    /**
     * Takes the absolute value of the reading and divides it by 1000 with truncation, so -250000
     * gives 250. Any read or parse failure gives 0, which trySendStats then leaves out.
     */
    private static long getCurrent() {
        try {
            // See /sys/class/power_supply/battery/current_now
            return (long) (Math.abs(Long.parseLong(readLineFromFile("/sys/class/power_supply/battery/current_now"))) * .001);
        } catch (Throwable e) {
            SKLog.e(e.getMessage());
        }
        return 0;
    }

    private static String readLineFromFile(@NonNull String fileName) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line = reader.readLine();
            reader.close();
            return line;
        } catch (Throwable e) {
            SKLog.e(e.getMessage());
        }
        return "";
    }

    private class StatThread extends Thread {
        private long prevTickCount = 0;
        private long prevNowMillis = 0;

        @Override
        public void run() {
            SKLog.d("Begin StatThread");
            while (!Thread.interrupted()) {
                processStats();
                try {
                    // An interrupt during the sleep takes one last sample before exiting. An
                    // interrupt that arrives while sampling ends the loop at the next check
                    // without a final sample.
                    Thread.sleep(PERIOD_MILISECONDS);
                } catch (InterruptedException e) {
                    processStats();
                    break;
                }
            }
            SKLog.d("End StatThread");
        }

        private void processStats() {
            SKLog.logMethod();
            long currentTickCount = getMyPidTickCount();
            long now = System.currentTimeMillis();
            // A previous count of zero means there is no baseline yet, so that sample only records
            // one. Example: 600 new ticks over 300000 ms, which is 5 minutes, report 120 ticks per
            // minute.
            if (prevTickCount > 0) {
                trySendStats((long)((currentTickCount - prevTickCount) / ((double)(now - prevNowMillis) / 1000 / 60)), getCurrent());
            }
            prevNowMillis = now;
            prevTickCount = currentTickCount;
        }

        private void trySendStats(long ticksPerMinute, long current) {
            SKLog.logMethod();
            final Map<String, Object> eventArgs = new HashMap<>();
            if (ticksPerMinute > 0) {
                eventArgs.put("ysk_pse_ticks_per_minute", ticksPerMinute);
            }
            if (current > 0) {
                eventArgs.put("ysk_pse_current", current);
            }
            // Values that are zero or below are left out, and the event is sent only if at least
            // one value remains.
            if (!eventArgs.isEmpty()) {
                SpeechKit.getInstance().getEventLogger().reportEvent("ysk_ps_energe_stat", eventArgs);
            }
        }
    }

    private static final class InstanceHolder {
        static final EnergyStats INSTANCE = new EnergyStats();
    }

}
