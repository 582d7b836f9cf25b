/*
 * Each start command first tears down any running VPN and then builds a new one from the given
 * packages and the current black-listed IPs from AccessControl. If no interface comes up, the
 * service stops itself. A single reader thread copies each packet out of the interface, and
 * handlePacket keeps only DNS queries. A pool of four threads answers those queries and writes
 * each reply back through the shared output stream under a lock. closeVpn interrupts the thread,
 * stops the pool and closes the descriptor; it runs before every rebuild, on revoke and on
 * destroy.
 */
package com.briteto.p4bu.netcontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.system.OsConstants;

import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The VPN of the controlled packages. Only their traffic enters it, and of that traffic only DNS
 * queries and packets to black-listed IPv4 addresses: a query for a site that the package's
 * AccessControl rules block is answered "no such name", other queries go on to the DNS servers of
 * the device's own networks; packets to black-listed addresses are dropped.
 */
public class NetControlService extends VpnService {
   private static final String TAG = "P4buNetControlService";
   public static final String EXTRA_PACKAGES = "packages";
   /**
    * The interface's own address; VPN_DNS is a second address in the same private range, so
    * queries sent to it are routed into the tunnel.
    */
   private static final String VPN_ADDRESS = "10.111.0.1";
   private static final String VPN_DNS = "10.111.0.2";
   private static final int DNS_PORT = 53;
   private static final int PROTOCOL_UDP = 17;

   /** True while the VPN interface is up. */
   public static volatile boolean isVpnStart = false;

   private ParcelFileDescriptor vpnInterface;
   private Thread packetThread;
   private ExecutorService dnsExecutor;

   public static void start(Context context, ArrayList<String> packages) {
      Intent intent = new Intent(context, NetControlService.class);
      intent.putStringArrayListExtra(EXTRA_PACKAGES, packages);
      context.startService(intent);
   }

   public static void stop(Context context) {
      context.stopService(new Intent(context, NetControlService.class));
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent gives null packages and is handled like an empty list, which stops the
      // service.
      ArrayList<String> packages = intent != null ? intent.getStringArrayListExtra(EXTRA_PACKAGES) : null;
      LogUtils.d(TAG, "onStartCommand packages=" + packages);
      // Closing first means a repeated start replaces the running interface instead of adding a
      // second reader thread.
      closeVpn();
      if (packages == null || packages.isEmpty() || !establish(packages)) {
         stopSelf();
         return START_NOT_STICKY;
      }
      // If the process is killed, the system restarts the service with the same package list.
      return START_REDELIVER_INTENT;
   }

   @Override
   public void onRevoke() {
      LogUtils.d(TAG, "onRevoke");
      closeVpn();
      stopSelf();
   }

   @Override
   public void onDestroy() {
      closeVpn();
      super.onDestroy();
   }

   /** Builds the interface for the installed ones of the packages; false when none is up. */
   private synchronized boolean establish(List<String> packages) {
      Builder builder = new Builder();
      builder.setSession("网络管控");
      builder.addAddress(VPN_ADDRESS, 32);
      builder.addDnsServer(VPN_DNS);
      // Only VPN_DNS/32 and black-listed /32 addresses are routed here, so all other traffic of
      // the allowed packages bypasses the tunnel.
      builder.addRoute(VPN_DNS, 32);
      for (String ip : AccessControl.getInstance().getBlockedIps()) {
         // The interface has an IPv4 address only.
         if (ip.indexOf(':') >= 0) continue;
         try {
            // An address that addRoute rejects is skipped, so one bad entry does not stop the VPN
            // from starting.
            builder.addRoute(ip, 32);
         } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "bad blocked ip " + ip, e);
         }
      }
      // Counts only the packages actually added; uninstalled ones throw NameNotFoundException and
      // are skipped.
      int allowed = 0;
      for (String packageName : packages) {
         try {
            builder.addAllowedApplication(packageName);
            allowed++;
         } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w(TAG, "package not installed: " + packageName);
         }
      }
      // With no allowed application the VPN would take every app's traffic.
      if (allowed == 0) {
         return false;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         // From Android 10, reads wait for a packet; earlier versions fall back to the short sleep
         // in readPackets.
         builder.setBlocking(true);
      }
      try {
         // establish returns null when the app is not prepared for VPN, and it may also throw;
         // both cases end as a failed start.
         vpnInterface = builder.establish();
      } catch (RuntimeException e) {
         LogUtils.e(TAG, "establish failed", e);
         vpnInterface = null;
      }
      isVpnStart = vpnInterface != null;
      LogUtils.d(TAG, "establish isVpnStart=" + isVpnStart + ",allowed=" + allowed);
      if (vpnInterface == null) {
         return false;
      }
      dnsExecutor = Executors.newFixedThreadPool(4);
      // The thread gets its own references, so closeVpn nulling the fields does not change what a
      // running loop uses.
      final ParcelFileDescriptor pfd = vpnInterface;
      final ExecutorService executor = dnsExecutor;
      packetThread = new Thread(() -> readPackets(pfd, executor), "net_control");
      packetThread.start();
      return true;
   }

   /**
    * Synchronized with establish, so a teardown cannot interleave with a build started from
    * another callback.
    */
   private synchronized void closeVpn() {
      isVpnStart = false;
      if (packetThread != null) {
         // The loop checks the interrupt flag before each read.
         packetThread.interrupt();
         packetThread = null;
      }
      if (dnsExecutor != null) {
         // Pending and running answers are interrupted or discarded, and their queries get no
         // reply.
         dnsExecutor.shutdownNow();
         dnsExecutor = null;
      }
      if (vpnInterface != null) {
         try {
            vpnInterface.close();
         } catch (IOException e) {
            LogUtils.w(TAG, "close failed", e);
         }
         vpnInterface = null;
      }
   }

   private void readPackets(ParcelFileDescriptor pfd, ExecutorService executor) {
      FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
      FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
      byte[] buffer = new byte[32767];
      while (!Thread.currentThread().isInterrupted()) {
         int length;
         try {
            length = in.read(buffer);
         } catch (IOException e) {
            break;
         }
         if (length <= 0) {
            // Before Android 10 the interface does not block.
            SystemClock.sleep(20);
            continue;
         }
         // The copy is sized to the packet, so p.length is its real length while the buffer is
         // reused by the next read.
         handlePacket(Arrays.copyOf(buffer, length), out, executor);
      }
      LogUtils.d(TAG, "packet loop finished");
   }

   /** Answers DNS queries to the VPN's DNS address; drops every other packet. */
   private void handlePacket(byte[] p, FileOutputStream out, ExecutorService executor) {
      // Needs at least a 20-byte IPv4 header plus an 8-byte UDP header; IPv6 packets are dropped.
      if (p.length < 28 || ((p[0] >> 4) & 0x0f) != 4) return;
      // The header length is counted in 4-byte words, e.g. first byte 0x45 gives 5 * 4 = 20.
      int ihl = (p[0] & 0x0f) * 4;
      // Packets to black-listed addresses end here or at the next check and are never written on,
      // which is what blocks them.
      if (p[9] != PROTOCOL_UDP || p.length < ihl + 8) return;
      final byte[] src = Arrays.copyOfRange(p, 12, 16);
      final byte[] dst = Arrays.copyOfRange(p, 16, 20);
      final int srcPort = u16(p, ihl);
      int dstPort = u16(p, ihl + 2);
      // The payload ends at the smallest of bytes read, IP total length, and header plus UDP
      // length. For example, 60 read, total 60, ihl 20 and UDP length 40 give end 60, so the query
      // is bytes 28 to 59.
      int end = Math.min(p.length, Math.min(u16(p, 2), ihl + u16(p, ihl + 4)));
      if (dstPort != DNS_PORT || !VPN_DNS.equals(ipText(dst)) || end <= ihl + 8) return;
      final byte[] query = Arrays.copyOfRange(p, ihl + 8, end);
      try {
         // Answered off the reader thread, because forward can wait 5 s per upstream server.
         executor.execute(() -> answer(src, srcPort, dst, query, out));
      } catch (RuntimeException e) {
         LogUtils.w(TAG, "query dropped", e);
      }
   }

   private void answer(byte[] src, int srcPort, byte[] dst, byte[] query, FileOutputStream out) {
      String host = questionName(query);
      // A malformed query gets no reply at all.
      if (host == null) return;
      // Null when the owner is unknown; isSiteAllowed then applies the global rules.
      String packageName = ownerPackage(src, srcPort, dst);
      boolean allowed = AccessControl.getInstance().isSiteAllowed(packageName, host);
      LogUtils.d(TAG, "dns " + host + " package=" + packageName + " allowed=" + allowed);
      byte[] reply = allowed ? forward(query) : blockedReply(query);
      // A forward that reaches no server also sends nothing back.
      if (reply == null) return;
      // Addresses and ports are swapped, so the reply comes from VPN_DNS port 53 to the socket
      // that asked.
      byte[] packet = udpPacket(dst, DNS_PORT, src, srcPort, reply);
      // Pool threads share one stream; the lock keeps each packet from interleaving with another.
      synchronized (out) {
         try {
            out.write(packet);
         } catch (IOException e) {
            LogUtils.w(TAG, "write failed", e);
         }
      }
   }

   /** The package of the controlled app that sent the query, where Android tells it. */
   private String ownerPackage(byte[] src, int srcPort, byte[] dst) {
      // Before Android 10 there is no connection-owner lookup, so every query follows the global
      // rules.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
      try {
         ConnectivityManager cm = getSystemService(ConnectivityManager.class);
         int uid = cm.getConnectionOwnerUid(OsConstants.IPPROTO_UDP,
            new InetSocketAddress(InetAddress.getByAddress(src), srcPort),
            new InetSocketAddress(InetAddress.getByAddress(dst), DNS_PORT));
         if (uid == Process.INVALID_UID) return null;
         String[] packages = getPackageManager().getPackagesForUid(uid);
         if (packages == null) return null;
         for (String packageName : packages) {
            // A uid can map to several packages; the first one that has its own rules is used,
            // otherwise the result is null.
            if (AccessControl.getInstance().getAppAccessRules().containsKey(packageName)) return packageName;
         }
      } catch (Exception e) {
         LogUtils.w(TAG, "owner not found", e);
      }
      return null;
   }

   /** Sends the query to the DNS servers of the device's own networks; their answer, or null. */
   private byte[] forward(byte[] query) {
      for (InetAddress server : upstreamDnsServers()) {
         try (DatagramSocket socket = new DatagramSocket()) {
            // The socket is kept out of this VPN, so the forwarded query cannot loop back into the
            // tunnel.
            protect(socket);
            // Servers are tried in order for up to 5 s each, and the first answer received wins.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query, query.length, server, DNS_PORT));
            byte[] buffer = new byte[4096];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            return Arrays.copyOf(buffer, response.getLength());
         } catch (IOException e) {
            LogUtils.w(TAG, "dns server " + server + " failed", e);
         }
      }
      return null;
   }

   private List<InetAddress> upstreamDnsServers() {
      List<InetAddress> servers = new ArrayList<>();
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      for (Network network : cm.getAllNetworks()) {
         NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
         // VPN networks, this one included, are skipped, so VPN_DNS never becomes its own
         // upstream.
         if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
         LinkProperties properties = cm.getLinkProperties(network);
         if (properties == null) continue;
         for (InetAddress server : properties.getDnsServers()) {
            // A server shared by several networks is tried only once.
            if (!servers.contains(server)) servers.add(server);
         }
      }
      return servers;
   }

   /** The first question's name, in lower case; null when the query is malformed. */
   static String questionName(byte[] q) {
      // 17 bytes is the 12-byte header plus one name byte plus 4 bytes of type and class; the
      // question count at offset 4 must be at least 1.
      if (q.length < 17 || u16(q, 4) < 1) return null;
      StringBuilder name = new StringBuilder();
      int pos = 12;
      while (pos < q.length) {
         int len = q[pos] & 0xff;
         if (len == 0) return name.toString().toLowerCase(Locale.ROOT);
         // Compression-pointer bits, or a label running past the end, make the query malformed.
         if ((len & 0xc0) != 0 || pos + 1 + len > q.length) return null;
         if (name.length() > 0) name.append('.');
         name.append(new String(q, pos + 1, len));
         pos += 1 + len;
      }
      // Reached when the name has no closing zero byte.
      return null;
   }

   /** A "no such name" answer to the first question of the query. */
   static byte[] blockedReply(byte[] q) {
      int pos = 12;
      while (pos < q.length && (q[pos] & 0xff) != 0) pos += 1 + (q[pos] & 0xff);
      // Adds the root byte and 4 bytes of type and class. For "a.com" the labels fill 12 to 17,
      // the root byte is at 18, and end is 23.
      int end = pos + 1 + 4;
      if (end > q.length) return null;
      byte[] r = Arrays.copyOf(q, end);
      // Keeps the opcode and RD bits of the query, clears AA and TC, and sets QR to mark a
      // response.
      r[2] = (byte) ((q[2] & 0x79) | 0x80);
      // RA is set and RCODE is 3, "no such name".
      r[3] = (byte) 0x83;
      r[4] = 0;
      r[5] = 1;
      // Answer, authority and additional counts are zero, matching the truncation at end.
      Arrays.fill(r, 6, 12, (byte) 0);
      return r;
   }

   /** An IPv4 UDP packet without UDP checksum. */
   static byte[] udpPacket(byte[] srcIp, int srcPort, byte[] dstIp, int dstPort, byte[] payload) {
      // A 20-byte IPv4 header plus an 8-byte UDP header come before the payload.
      int total = 28 + payload.length;
      byte[] p = new byte[total];
      // Version 4 with a five-word header.
      p[0] = 0x45;
      put16(p, 2, total);
      // Sets the Don't Fragment flag; TTL 64 follows.
      p[6] = 0x40;
      p[8] = 64;
      p[9] = PROTOCOL_UDP;
      System.arraycopy(srcIp, 0, p, 12, 4);
      System.arraycopy(dstIp, 0, p, 16, 4);
      int sum = 0;
      // One's-complement sum of the ten header words, taken while the checksum field is still
      // zero, with carries folded back in.
      for (int i = 0; i < 20; i += 2) sum += u16(p, i);
      while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
      put16(p, 10, ~sum & 0xffff);
      put16(p, 20, srcPort);
      put16(p, 22, dstPort);
      put16(p, 24, 8 + payload.length);
      System.arraycopy(payload, 0, p, 28, payload.length);
      return p;
   }

   private static String ipText(byte[] ip) {
      return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
   }

   private static int u16(byte[] b, int i) {
      // Reads a big-endian 16-bit value, as network byte order requires.
      return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
   }

   private static void put16(byte[] b, int i, int v) {
      b[i] = (byte) (v >> 8);
      b[i + 1] = (byte) v;
   }
}
