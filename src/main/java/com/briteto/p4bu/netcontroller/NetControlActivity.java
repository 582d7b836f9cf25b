/*
 * Stands between callers and NetControlService. startVpn launches it with the package list, and
 * onCreate keeps that list. It then either shows Android's VPN consent dialog or, when consent
 * already exists, calls onActivityResult itself with RESULT_OK. Both paths therefore end in the
 * same handler, which starts the service only on approval and then closes the activity.
 */
package com.briteto.p4bu.netcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.ArrayList;

/**
 * A window without a view that asks the user to allow the VPN when Android has not allowed it yet,
 * then starts NetControlService for the given packages and closes.
 */
public class NetControlActivity extends Activity {
   private static final String TAG = "P4buNetControlActivity";
   private static final int REQUEST_VPN = 1;

   private ArrayList<String> packages;

   public static void startVpn(ArrayList<String> packageList) {
      Context context = P4buApplication.context;
      Intent intent = new Intent(context, NetControlActivity.class);
      intent.putStringArrayListExtra(NetControlService.EXTRA_PACKAGES, packageList);
      // The context is the application's, not an activity's, so starting an activity from it needs
      // a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Kept in a field because the consent result arrives later, and the result intent does not
      // carry the list.
      packages = getIntent().getStringArrayListExtra(NetControlService.EXTRA_PACKAGES);
      Intent prepare = VpnService.prepare(this);
      if (prepare != null) {
         startActivityForResult(prepare, REQUEST_VPN);
      } else {
         onActivityResult(REQUEST_VPN, RESULT_OK, null);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == REQUEST_VPN) {
         LogUtils.d(TAG, "vpn prepare result=" + resultCode + ",packages=" + packages);
         if (resultCode == RESULT_OK) {
            NetControlService.start(this, packages);
         }
         // A refused or cancelled dialog also closes the window, without starting the VPN.
         finish();
      }
   }
}
