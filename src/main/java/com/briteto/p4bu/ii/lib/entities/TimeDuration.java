package com.briteto.p4bu.ii.lib.entities;

import java.util.Calendar;

/**
 * A daily time window of one app, Start to End as "H:mm" (End "24:00" is the end of the day).
 */
public class TimeDuration {
    public String PackageName;
    public boolean IsEnable;
    public String Start;
    public String End;

    public String getPackageName() { return PackageName; }
    public boolean isEnable() { return IsEnable; }

    /** True from Start up to, not including, End of today. */
    public boolean isInDuration() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minute >= toMinutes(Start) && minute < toMinutes(End);
    }

    /** Start, as minutes of the day. */
    public int getStartMinutes() { return toMinutes(Start); }

    /** End, as minutes of the day (1440 for "24:00"). */
    public int getEndMinutes() { return toMinutes(End); }

    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
