package com.briteto.p4bu.setting.usagetime.bean;

import android.graphics.drawable.Drawable;

/**
 * Usage time shown on the screen-time page: the apps with their time and the minutes used per hour.
 */
public class UsageTime {

    public static class DataBean {

        /** One app's row: its name, the time text and its icon (a drawable, or else an icon URL). */
        public static class AppUsage {
            private String name;
            private String duration;
            private Drawable drawable;
            private String icon;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getDuration() {
                return duration;
            }

            public void setDuration(String duration) {
                this.duration = duration;
            }

            public Drawable getDrawable() {
                return drawable;
            }

            public void setDrawable(Drawable drawable) {
                this.drawable = drawable;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }
        }

        /** The minutes used in one hour of the day (hour 0 to 23). */
        public static class AppUsageTime {
            private int hour;
            private int duration;

            public int getHour() {
                return hour;
            }

            public void setHour(int hour) {
                this.hour = hour;
            }

            public int getDuration() {
                return duration;
            }

            public void setDuration(int duration) {
                this.duration = duration;
            }
        }
    }
}
