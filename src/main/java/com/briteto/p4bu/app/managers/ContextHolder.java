/*
 * Keeps the Android Context given to its constructor in a private field.
 */
package com.briteto.p4bu.app.managers;

import android.content.Context;

public class ContextHolder {
   private Context context;
   public ContextHolder(Context context) {
      super();
      this.context=context;
   }
}
