package com.briteto.p4bu.app.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briteto.p4bu.ii.lib.entities.TimeDuration;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calls onTimePointReached on the main looper at each start and end of the durations' daily
 * windows. reschedule sets the timer to the next such time point; after each call it is set to
 * the one after.
 */
public abstract class TimerManager {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    protected Context context;
    /** The TimeDuration entries whose windows make the time points. */
    protected List durations = new ArrayList<TimeDuration>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timePoint = new Runnable() {
        @Override
        public void run() {
            onTimePointReached();
            reschedule();
        }
    };

    public TimerManager(Context context) {
        this.context = context;
    }

    protected abstract void onTimePointReached();

    /** Drops the pending time point and waits for the next one; none when there are no durations. */
    public void reschedule() {
        handler.removeCallbacks(timePoint);
        long now = System.currentTimeMillis();
        long next = nextTimePoint(now);
        if (next < 0) {
            LogUtils.d("P4buTimerMngr", "reschedule no time point");
            return;
        }
        LogUtils.d("P4buTimerMngr", "reschedule next time point in " + (next - now) + " ms");
        handler.postDelayed(timePoint, next - now);
    }

    /** The first start or end of a window after now, in epoch milliseconds; -1 when none. */
    private long nextTimePoint(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight = calendar.getTimeInMillis();
        long next = -1;
        for (Object item : durations) {
            TimeDuration duration = (TimeDuration) item;
            for (int minutes : new int[]{duration.getStartMinutes(), duration.getEndMinutes()}) {
                long point = midnight + minutes * 60_000L;
                while (point <= now) {
                    point += DAY_MILLIS;
                }
                if (next < 0 || point < next) {
                    next = point;
                }
            }
        }
        return next;
    }
}
