/*
 * Shows or hides apps by time window. When the inherited timer reaches a time point, each
 * duration's package is set hidden or visible through the device core.
 */
package com.briteto.p4bu.app.managers;

import android.content.Context;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.entities.TimeDuration;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.List;

public class TimeLockManager extends TimerManager {

    public TimeLockManager(Context context) {
        super(context);
    }

    @Override
    protected void onTimePointReached() {
        LogUtils.d("P4buAppTimeLockMngr","handleTimePointReach");
        // Inside a window the app is hidden when isEnable is false; outside it the rule flips. For
        // example, with isEnable true the app shows inside the window and is hidden outside it.
        for (TimeDuration timeDuration : (List<TimeDuration>) durations) {
            if (timeDuration.isInDuration()) {
                P4buApplication.device.getCore().setAppHidden(timeDuration.getPackageName(),!timeDuration.isEnable(),true);
            } else {
                P4buApplication.device.getCore().setAppHidden(timeDuration.getPackageName(),timeDuration.isEnable(),true);
            }
        }
    }

    /**
     * Asks the base timer to reschedule, for example after the durations change.
     */
    public void refresh() {
        reschedule();
    }
}
