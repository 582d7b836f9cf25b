/*
 * Watches the orientation sensor and calls one registered callback whenever the reading is unknown
 * or within about ten degrees of 0, 90, 180 or 270. Constructing a manager registers an
 * OrientationEventListener on the application context at normal sensor rate. The shared instance
 * is built once during class initialisation, through InstanceHolder. The callback field is read at
 * each sensor event, so setListener may be called before or after registration and replaces any
 * earlier callback.
 */
package com.briteto.p4bu.app.managers;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.briteto.p4bu.core.P4buApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OrientationManager {

   public static final Companion Companion = new Companion(null);

   /**
    * Filled by the static block below, which loads InstanceHolder and so constructs the shared
    * manager.
    */
   private static final OrientationManager INSTANCE;

   private OrientationListener listener;

   public OrientationManager() {
      this.registerOrientationListener();
   }

   private static final class InstanceHolder {
      public static final InstanceHolder INSTANCE = new InstanceHolder();

      private static final OrientationManager orientationManager;

      static {
         orientationManager = new OrientationManager();
      }

      public final OrientationManager getInstance() {
         return orientationManager;
      }
   }

   public static final class Companion {
      private Companion() {}

      public final OrientationManager getInstance() {
         return OrientationManager.getInstance();
      }

      public  Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }

   static {
      INSTANCE = InstanceHolder.INSTANCE.getInstance();
   }

   public static final OrientationManager getInstance() {
      return INSTANCE;
   }

   public interface OrientationListener {
      void onOrientationAlert();
   }

   private final void registerOrientationListener() {
      try {
         P4buApplication application = P4buApplication.Companion.getContext();
         OrientationEventListener orientationListener = new OrientationEventListener(application, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
               // notify when the device is close to one of the four upright or flat positions
               if (orientation == ORIENTATION_UNKNOWN
                  || orientation > 350
                  || orientation < 10
                  || orientation > 80 && orientation < 100
                  || orientation > 170 && orientation < 190
                  || orientation > 260 && orientation < 280) {
                  // Bounds are exclusive: 95 alerts while 100 and 45 do not, 355 and 5 alert
                  // across the wrap at 0, and an unknown reading alerts too.
                  OrientationManager.OrientationListener listener = OrientationManager.this.getListener();
                  if (listener != null) {
                     listener.onOrientationAlert();
                  }
               }
            }
         };
         // A device without a usable sensor leaves the listener disabled, so no alert ever fires;
         // any failure above is printed and swallowed with the same result.
         if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
         } else {
            orientationListener.disable();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public final OrientationListener getListener() {
      return this.listener;
   }

   public final void setListener(OrientationListener listener) {
      this.listener = listener;
   }
}
