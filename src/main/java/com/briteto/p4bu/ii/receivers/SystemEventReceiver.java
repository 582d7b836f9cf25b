/*
 * Passes the connectivity-change broadcast to networkEvent listeners as a (context, intent) pair.
 * Adding a listener registers a single receiver instance at runtime on the application context.
 * The synchronized null check makes that registration happen once. A listener's exception is
 * caught and logged, so it does not escape onReceive.
 */
package com.briteto.p4bu.ii.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.Event;
import com.briteto.p4bu.ii.lib.utils.IEventHandler;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.tuples.Tuple2;

/**
 * Hands the system's connectivity changes to the listeners of {@link #networkEvent}. The receiver
 * is registered with the application when the first listener is added.
 */
public class SystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "P4buSystemEventReceiver";
    private static SystemEventReceiver registered;

    /**
     * addListener is overridden so that the first subscriber starts the broadcasts arriving; later
     * adds reach the early return in register.
     */
    public static final Event<Tuple2<Context, Intent>, Throwable> networkEvent = new Event<Tuple2<Context, Intent>, Throwable>() {
        @Override
        public void addListener(IEventHandler<Tuple2<Context, Intent>, Throwable> handler) {
            super.addListener(handler);
            register(P4buApplication.context);
        }
    };

    @SuppressWarnings("deprecation")
    private static synchronized void register(Context context) {
        if (registered != null) {
            return;
        }
        registered = new SystemEventReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14 and later the receiver is registered with an explicit exported flag.
            context.registerReceiver(registered, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(registered, filter);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        try {
            // Event.fire stops at the first listener that returns true and may throw any
            // Throwable, which is caught here.
            networkEvent.fire(new Tuple2<>(context, intent));
        } catch (Throwable t) {
            LogUtils.e(TAG, "networkEvent failed", t);
        }
    }
}
