/*
 * Runs a sticky foreground service whose Binder is a DataStore over the private "data_service"
 * preferences file. start() launches it from the application context. onCreate builds the store,
 * publishes the instance and enters the foreground. Every bind returns that same store. Each put
 * commits synchronously, then calls the listeners registered for that exact key with the type name
 * and the value as text. onDestroy clears the instance and kills every listener list, which drops
 * all remote registrations.
 */
package com.briteto.p4bu.ii.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.briteto.p4bu.core.DataChangeListener;
import com.briteto.p4bu.core.IDataService;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import resources.R;

/**
 * The foreground service that serves the shared key/value store over Binder (IDataService):
 * values persist in the "data_service" preferences, and each put tells the listeners registered on
 * its key through onDataChanged(type, key, value).
 */
public class DataService extends Service {
    private static final String TAG = "P4buDataService";
    private static final String CHANNEL_ID = "data_service";
    private static final int VERSION = 1;

    /** The running service, null while it is not running. */
    public static volatile DataService instance;

    /**
     * Created in onCreate and returned by every onBind, so all clients share one store and one
     * listener map.
     */
    private DataStore store;

    /** Starts the service with the application context. */
    public static void start() {
        Context context = P4buApplication.context;
        Intent intent = new Intent(context, DataService.class);
        // Starting can throw when the system refuses a start from the background; the failure is
        // logged and not retried.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a service started this way must call startForeground soon after,
                // which onCreate does.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "start Exception", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before startForeground, and before any bind is served, since onBind returns it.
        store = new DataStore(getSharedPreferences("data_service", MODE_PRIVATE));
        instance = this;
        // This must follow startForegroundService within the system's time limit, or the system
        // treats it as an error and stops the app.
        startForeground(P4buApplication.DATA_SERVICE_ID, buildNotification());
        LogUtils.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return store;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // kill drops every callback, so clients must register again after the service is
        // recreated.
        store.close();
        super.onDestroy();
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_MIN keeps the required ongoing notification as quiet as the platform
            // allows; creating an existing channel again does nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.data_service_channel), NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.data_service_running))
                .setOngoing(true)
                .build();
    }

    /** The store behind the Binder: typed values in preferences and the listeners by key. */
    public static class DataStore extends IDataService.DataServiceStub {
        private final SharedPreferences prefs;
        /**
         * One RemoteCallbackList per key, created on first registration and kept until close; the
         * map is guarded by its own lock.
         */
        private final Map<String, RemoteCallbackList<DataChangeListener>> listeners = new HashMap<>();

        public DataStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public int getVersion() {
            return VERSION;
        }

        /** An absent key reads as null. */
        @Override
        public String getString(String key) {
            // null rather than a default, so callers can tell an absent key from an empty string.
            return prefs.getString(key, null);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        @Override
        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        /** Doubles are kept as their long bits, since preferences hold no doubles. */
        @Override
        public double getDouble(String key, double defValue) {
            // contains is checked first because getLong's default of 0L would decode as 0.0 and
            // hide defValue.
            if (!prefs.contains(key)) {
                return defValue;
            }
            // Example: 1.5 is stored as the long 4609434218613702656 and decodes back to exactly
            // 1.5.
            return Double.longBitsToDouble(prefs.getLong(key, 0L));
        }

        @Override
        public void putString(String key, String value) {
            // commit returns only after the write, so the value is on disk before any listener
            // hears of it.
            prefs.edit().putString(key, value).commit();
            notifyChanged("String", key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).commit();
            // Listeners always get the value as text; here it is "true" or "false".
            notifyChanged("Boolean", key, String.valueOf(value));
        }

        @Override
        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).commit();
            notifyChanged("Long", key, String.valueOf(value));
        }

        @Override
        public void putDouble(String key, double value) {
            // Raw bits keep every double exactly, including NaN payloads, while listeners get its
            // decimal text such as "1.5".
            prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
            notifyChanged("Double", key, String.valueOf(value));
        }

        @Override
        public void registerListener(String key, DataChangeListener callback) {
            // A null callback is ignored rather than stored.
            if (callback == null) {
                return;
            }
            RemoteCallbackList<DataChangeListener> list;
            // Only the lookup-or-create step holds the map lock; registering on the list relies on
            // the list's own locking.
            synchronized (listeners) {
                list = listeners.get(key);
                if (list == null) {
                    list = new RemoteCallbackList<>();
                    listeners.put(key, list);
                }
            }
            // RemoteCallbackList watches the client's Binder, so a dead client's listener is
            // dropped without an unregister call.
            list.register(callback);
        }

        @Override
        public void unregisterListener(String key, DataChangeListener callback) {
            RemoteCallbackList<DataChangeListener> list;
            synchronized (listeners) {
                list = listeners.get(key);
            }
            if (list != null && callback != null) {
                list.unregister(callback);
            }
        }

        /** The number of stored keys. */
        @Override
        public int count() {
            // Counts every entry in the file whatever its type, with doubles counted as their
            // stored longs.
            return prefs.getAll().size();
        }

        /** Calls every listener of the key; a listener that fails is logged and skipped. */
        private void notifyChanged(String type, String key, String value) {
            RemoteCallbackList<DataChangeListener> list;
            synchronized (listeners) {
                list = listeners.get(key);
            }
            if (list == null) {
                return;
            }
            // beginBroadcast cannot be nested on one list, so concurrent puts on the same key wait
            // here for each other.
            synchronized (list) {
                int n = list.beginBroadcast();
                try {
                    for (int i = 0; i < n; i++) {
                        try {
                            // Each call is a Binder transaction to the client; a failed or dead
                            // client surfaces as RemoteException.
                            list.getBroadcastItem(i).onDataChanged(type, key, value);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "onDataChanged RemoteException", e);
                        }
                    }
                } finally {
                    // finishBroadcast must pair with beginBroadcast even when the loop throws, or
                    // the next broadcast on this list fails.
                    list.finishBroadcast();
                }
            }
        }

        void close() {
            synchronized (listeners) {
                for (RemoteCallbackList<DataChangeListener> list : listeners.values()) {
                    // kill unregisters all callbacks of the list and makes it refuse later
                    // registrations.
                    list.kill();
                }
                listeners.clear();
            }
        }
    }
}
